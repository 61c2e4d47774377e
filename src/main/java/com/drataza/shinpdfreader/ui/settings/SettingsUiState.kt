/*
 * Holds one immutable snapshot of the settings screen: cache byte counts, panel visibility flags,
 * WebDAV form fields, pending backup, restore and log export requests, backup progress and result
 * messages. Every field has a default, so the no-argument constructor gives an idle state with
 * zero bytes, all panels hidden and empty WebDAV fields.
 */
package com.drataza.shinpdfreader.ui.settings

import android.net.Uri
import com.drataza.shinpdfreader.core.file.CacheOverview
import com.drataza.shinpdfreader.core.file.TextExportRequest

/**
 * Nullable fields use null to mean nothing is pending or shown.
 */
data class SettingsUiState(
    val cacheOverview: CacheOverview = CacheOverview(
        cacheBytes = 0L,
        thumbnailBytes = 0L,
        scanImageBytes = 0L,
        exportTempBytes = 0L,
        orphanBytes = 0L
    ),
    val isLoading: Boolean = false,
    val pendingClearAction: CacheClearAction? = null,
    /// 关于面板可见性：true 时显示应用基本信息。
    val showAbout: Boolean = false,
    val showPrivacy: Boolean = false,
    /// 开源许可证面板可见性：true 时显示许可证列表。
    val showLicenses: Boolean = false,
    val showWebDavConfig: Boolean = false,
    val webDavServerUrl: String = "",
    val webDavUsername: String = "",
    val webDavPassword: String = "",
    val pendingBackupExport: BackupExportRequest? = null,
    val pendingBackupRestoreUri: Uri? = null,
    val backupProgressText: SettingsText? = null,
    val backupProgressPercent: Int = 0,
    /// 日志导出请求。
    val pendingLogExport: TextExportRequest? = null,
    /// 操作结果提示。
    val message: SettingsText? = null,
    /// 操作失败提示。
    val errorMessage: SettingsText? = null
)
