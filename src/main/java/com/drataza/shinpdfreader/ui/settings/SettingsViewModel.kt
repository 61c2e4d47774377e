/*
 * Turns the settings screen's events into one SettingsUiState flow covering cache statistics and
 * cleanup, WebDAV credentials, library backup export and restore, and error-log export. Most
 * actions follow one shape: launch in viewModelScope, set isLoading and clear errorMessage, run
 * the service call inside runCatching, then write a message or an errorMessage and reset
 * isLoading, returning without a state change on CancellationException. Steps that delete or write
 * files are split in two: a request call stores a pending value in the state, and a later confirm
 * or export call reads it, clears it and does the work. The documents list kept up to date in init
 * is shared by the thumbnail protection set and the backup scope.
 */
package com.drataza.shinpdfreader.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.common.ErrorLogService
import com.drataza.shinpdfreader.core.file.CacheCleanResult
import com.drataza.shinpdfreader.core.file.CacheManager
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.core.sync.BackupRestoreProgress
import com.drataza.shinpdfreader.core.sync.DocumentBackupRestoreService
import com.drataza.shinpdfreader.core.sync.DocumentExportPackageService
import com.drataza.shinpdfreader.core.sync.ExportPackageProgress
import com.drataza.shinpdfreader.core.sync.WebDavConfig
import com.drataza.shinpdfreader.core.sync.WebDavConfigStore
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.ObserveDocumentsUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Packs a string resource id with its format arguments into SettingsText.Resource, converting the
 * vararg array into a List before storing it.
 */
internal fun resourceText(
    resId: Int,
    vararg args: Any
): SettingsText = SettingsText.Resource(resId, args.toList())

/**
 * Wraps already-built text, such as the progress messages that services send as plain strings.
 */
internal fun rawText(text: String): SettingsText = SettingsText.Raw(text)

/**
 * Divides by 1024 until the value drops below 1024 or reaches GB, e.g. 1536 gives "1.5 KB", 500
 * gives "500 B" and 5 TiB stays in GB as "5120.0 GB"; String.format uses the default locale, so
 * the decimal mark follows the device.
 */
fun Long.toReadableSize(): String {
    // Zero and negative sizes both print as "0 B".
    if (this <= 0L) return "0 B"
    val units = listOf("B", "KB", "MB", "GB")
    var value = toDouble()
    var index = 0
    // The index bound caps the unit at GB, so nothing past GB is ever chosen.
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index += 1
    }
    // Index 0 means no division took place, so the byte count is whole and is printed without
    // decimals.
    return if (index == 0) "${value.toLong()} ${units[index]}"
    else "%.1f %s".format(value, units[index])
}

/**
 * Settings 和 About 页面状态管理。
 *
 * 这个 ViewModel 的职责是把"缓存占用查询、缓存清理执行、错误日志导出准备、
 * 导出目标选择"这些事情组织成页面能直接消费的状态流。页面本身只负责展示和
 * 触发事件，不需要知道缓存目录在哪里、错误日志如何拼装、系统文件导出如何写入。
 */
class SettingsViewModel(
    private val cacheManager: CacheManager,
    private val errorLogService: ErrorLogService,
    private val exportService: ExportService,
    private val documentExportPackageService: DocumentExportPackageService,
    private val documentBackupRestoreService: DocumentBackupRestoreService,
    private val webDavConfigStore: WebDavConfigStore,
    private val observeDocumentsUseCase: ObserveDocumentsUseCase
) : ViewModel() {

    /**
     * The state starts in loading until the first cache overview arrives or the document flow
     * fails.
     */
    private val _uiState = MutableStateFlow(SettingsUiState(isLoading = true))

    /** Settings 页面唯一状态入口。 */
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /** 用来定义最近文档 thumbnail 的安全回收边界。 */
    private var documents: List<Document> = emptyList()

    /** 备份导出请求编号，每次发起导出时递增。 */
    private var backupRequestId = 0L

    /**
     * The two launches run independently, so the WebDAV fields and the cache overview may reach
     * the state in either order.
     */
    init {
        // 读取已保存的 WebDAV 配置并填入页面状态。
        viewModelScope.launch {
            // A read failure is ignored, leaving the WebDAV fields at their SettingsUiState
            // defaults.
            runCatching { webDavConfigStore.read() }
                .onSuccess { config ->
                    _uiState.update {
                        // All three stored values, the password included, are copied into the UI
                        // state.
                        it.copy(
                            webDavServerUrl = config.serverUrl,
                            webDavUsername = config.username,
                            webDavPassword = config.password
                        )
                    }
                }
        }
        // 持续跟踪文档列表，供 thumbnail 保护集合和备份导出使用。
        viewModelScope.launch {
            // The list is only a snapshot for thumbnail protection and backup. If the flow fails,
            // it falls back to an empty list, so backup requests are refused instead of using
            // stale data. A cancellation is rethrown by the flow as usual.
            // Each new list is stored before the cache overview is rebuilt from it; a failed read
            // also clears the loading state and shows the cache read error.
            observeDocumentsUseCase()
                .catch { throwable ->
                    if (throwable !is CancellationException) {
                        documents = emptyList()
                        _uiState.update {
                            it.copy(
                                isLoading = false,
                                errorMessage = resourceText(R.string.settings_cache_read_failed),
                            )
                        }
                    }
                }
                .collectLatest { latestDocuments ->
                    documents = latestDocuments
                    // refreshCacheOverview starts its own coroutine, so this collector does not
                    // wait for the statistics, and each new list starts a fresh count.
                    refreshCacheOverview()
                }
        }
    }

    /** 重新统计缓存占用和当前保护集合。 */
    fun refreshCacheOverview() {
        // Any caller may trigger this; besides init it runs after a successful restore.
        viewModelScope.launch {
            // Clearing errorMessage here means an earlier failure notice disappears as soon as a
            // new count starts.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                // 把仍被文档引用的 thumbnail 作为保护集合传入统计。
                cacheManager.getOverview(activeThumbnailPaths())
            }.onSuccess { overview ->
                _uiState.update { it.copy(isLoading = false, cacheOverview = overview) }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                // On failure the previous cacheOverview stays in place and only the error is
                // shown.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceText(R.string.settings_cache_stat_failed)
                    )
                }
            }
        }
    }

    /** 打开缓存清理确认，不直接在按钮回调里执行 destructive action。 */
    fun requestClear(action: CacheClearAction) {
        // Only records the choice for the confirmation dialog; a second call replaces the pending
        // action, and nothing touches disk until confirmClear.
        _uiState.update { it.copy(pendingClearAction = action) }
    }

    /** 取消缓存清理确认，不触碰任何文件。 */
    fun cancelClear() {
        _uiState.update { it.copy(pendingClearAction = null) }
    }

    /** 用户确认后执行一次明确的缓存清理动作。 */
    fun confirmClear() {
        // Without a pending action the call does nothing, e.g. a repeated confirm after the first
        // one already cleared it.
        val action = _uiState.value.pendingClearAction ?: return
        viewModelScope.launch {
            // The pending action is cleared before the work starts, so a second confirm during
            // cleanup returns early at the null check.
            _uiState.update { it.copy(isLoading = true, pendingClearAction = null, errorMessage = null) }
            runCatching {
                when (action) {
                    CacheClearAction.THUMBNAILS -> cacheManager.clearThumbnails()
                    CacheClearAction.SCAN_IMAGES -> cacheManager.clearScanImages()
                    CacheClearAction.EXPORT_TEMP -> cacheManager.clearExportTempFiles()
                    // Only ORPHANS receives the protection set, so thumbnails still referenced by
                    // a document are kept; the other three actions take no set.
                    CacheClearAction.ORPHANS -> cacheManager.clearOrphanFiles(activeThumbnailPaths())
                }
            }.onSuccess { result ->
                // 清理完成后重新统计一次，页面看到的数字应该是磁盘真实结果，而不是本地假设。
                val overview = cacheManager.getOverview(activeThumbnailPaths())
                // The message comes from toResultText, which reports either nothing deleted or the
                // file count and freed size.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        cacheOverview = overview,
                        message = result.toResultText()
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceText(R.string.settings_cache_clear_failed)
                    )
                }
            }
        }
    }

    /** 显示 About 页面。 */
    fun showAbout() {
        // The show and hide pairs from here down only flip one boolean in the state and start no
        // work.
        _uiState.update { it.copy(showAbout = true) }
    }

    /** 关闭 About 页面。 */
    fun hideAbout() {
        _uiState.update { it.copy(showAbout = false) }
    }

    /** 显示隐私政策页面。 */
    fun showPrivacy() {
        _uiState.update { it.copy(showPrivacy = true) }
    }

    /** 关闭隐私政策页面。 */
    fun hidePrivacy() {
        _uiState.update { it.copy(showPrivacy = false) }
    }

    /** 显示开源许可页面。 */
    fun showLicenses() {
        _uiState.update { it.copy(showLicenses = true) }
    }

    /** 关闭开源许可页面。 */
    fun hideLicenses() {
        _uiState.update { it.copy(showLicenses = false) }
    }

    /** 显示 WebDAV 连接设置页。 */
    fun showWebDavConfig() {
        _uiState.update { it.copy(showWebDavConfig = true) }
    }

    /** 关闭 WebDAV 连接设置页。 */
    fun hideWebDavConfig() {
        _uiState.update { it.copy(showWebDavConfig = false) }
    }

    /** 校验并保存 WebDAV 连接配置。 */
    fun saveWebDavConfig(serverUrl: String, username: String, password: String) {
        // URL and username are trimmed but the password is not, so its spaces are kept; a password
        // made only of spaces still fails isBlank.
        val normalizedUrl = serverUrl.trim()
        val normalizedUsername = username.trim()
        if (normalizedUrl.isBlank() || normalizedUsername.isBlank() || password.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = resourceText(R.string.settings_webdav_empty))
            }
            return
        }
        if (!normalizedUrl.startsWith("https://", ignoreCase = true)) {
            _uiState.update {
                it.copy(errorMessage = resourceText(R.string.settings_webdav_https))
            }
            return
        }
        // Validation errors above are set synchronously without touching isLoading; only a valid
        // form reaches the store.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                webDavConfigStore.save(
                    WebDavConfig(
                        serverUrl = normalizedUrl,
                        username = normalizedUsername,
                        password = password
                    )
                )
            }.onSuccess {
                // The normalized values enter the state only after the save succeeds, and the
                // config view is closed.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        showWebDavConfig = false,
                        webDavServerUrl = normalizedUrl,
                        webDavUsername = normalizedUsername,
                        webDavPassword = password,
                        message = resourceText(R.string.settings_webdav_saved)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                // On failure showWebDavConfig is left as it was and the previously shown values
                // stay in the state.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceText(R.string.settings_webdav_save_failed)
                    )
                }
            }
        }
    }

    /** 发起书库备份导出，等待页面选择导出目标。 */
    fun requestBackupExport() {
        // An empty list, including the one set when the document flow fails, refuses the export
        // before any file picker opens.
        if (documents.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = resourceText(R.string.settings_no_backup_documents))
            }
            return
        }
        // Each request gets a new requestId, e.g. 1, then 2, even when defaultBackupFileName
        // returns the same name twice.
        backupRequestId += 1
        _uiState.update {
            it.copy(
                pendingBackupExport = BackupExportRequest(
                    requestId = backupRequestId,
                    fileName = documentBackupRestoreService.defaultBackupFileName()
                )
            )
        }
    }

    /** 把待导出的备份写入用户选择的 Uri，并实时更新进度。 */
    fun exportPendingBackup(uri: Uri) {
        // Needs a pending request from requestBackupExport; otherwise the chosen Uri is ignored.
        val request = _uiState.value.pendingBackupExport ?: return
        // The ids are taken at this moment, so later changes to the list do not alter this export;
        // the emptiness is checked again because the list may have emptied since the request.
        val scopedDocumentIds = documents.map { it.id }
        // The pending request is dropped here as well, so the screen does not keep waiting for a
        // target.
        if (scopedDocumentIds.isEmpty()) {
            _uiState.update {
                it.copy(
                    pendingBackupExport = null,
                    errorMessage = resourceText(R.string.settings_no_backup_documents)
                )
            }
            return
        }
        viewModelScope.launch {
            // The pending request is cleared before writing, so a failed export needs a new
            // requestBackupExport before another try.
            _uiState.update {
                it.copy(
                    isLoading = true,
                    pendingBackupExport = null,
                    errorMessage = null,
                    backupProgressText = resourceText(R.string.settings_backup_exporting),
                    backupProgressPercent = 0
                )
            }
            runCatching {
                // Progress events go to updateExportProgress; StateFlow.update retries its
                // compare-and-set, so these writes do not overwrite other fields changed at the
                // same time.
                documentExportPackageService.writePackageToUri(
                    documentIds = scopedDocumentIds,
                    outputUri = uri,
                    packageName = request.fileName,
                    onProgress = ::updateExportProgress
                )
            }.onSuccess {
                // Progress text and percent are reset on both success and failure, so no stale bar
                // stays visible.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        backupProgressText = null,
                        backupProgressPercent = 0,
                        message = resourceText(R.string.settings_backup_exported)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        backupProgressText = null,
                        backupProgressPercent = 0,
                        errorMessage = resourceText(R.string.settings_backup_export_failed)
                    )
                }
            }
        }
    }

    /** 用户取消备份目标选择后只清理临时请求，不写入任何文件。 */
    fun cancelPendingBackupExport() {
        // The pending request is simply discarded; no file has been opened for it yet.
        _uiState.update { it.copy(pendingBackupExport = null) }
    }

    /** 选择备份文件后先进入确认态。 */
    fun requestBackupRestore(uri: Uri) {
        // Only stores the Uri for the confirmation step; a second selection replaces the first.
        _uiState.update {
            it.copy(pendingBackupRestoreUri = uri)
        }
    }

    /** 取消书库备份恢复确认，不改动已有书库。 */
    fun cancelBackupRestore() {
        _uiState.update { it.copy(pendingBackupRestoreUri = null) }
    }

    /** 确认后执行书库备份恢复，完成后刷新缓存统计。 */
    fun confirmBackupRestore() {
        // Without a pending Uri the call does nothing.
        val uri = _uiState.value.pendingBackupRestoreUri ?: return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    pendingBackupRestoreUri = null,
                    errorMessage = null,
                    backupProgressText = resourceText(R.string.settings_backup_restoring),
                    backupProgressPercent = 0
                )
            }
            runCatching {
                // Progress events go through updateRestoreProgress, which only changes
                // backupProgressText and backupProgressPercent.
                documentBackupRestoreService.restoreBackup(uri, ::updateRestoreProgress)
            }.onSuccess { result ->
                refreshCacheOverview()
                // refreshCacheOverview runs in its own coroutine and sets and clears isLoading by
                // itself, apart from this update; the message carries the restored and skipped
                // counts, e.g. 3 and 1.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        backupProgressText = null,
                        backupProgressPercent = 0,
                        message = resourceText(
                            R.string.settings_backup_restore_done,
                            result.restored,
                            result.skipped
                        )
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        backupProgressText = null,
                        backupProgressPercent = 0,
                        errorMessage = resourceText(R.string.settings_backup_restore_failed)
                    )
                }
            }
        }
    }

    /** 接收备份导出包进度事件并更新进度状态。 */
    private fun updateExportProgress(progress: ExportPackageProgress) {
        // The service's message is shown as raw text and its percent is copied unchanged.
        _uiState.update {
            it.copy(backupProgressText = rawText(progress.message), backupProgressPercent = progress.percent)
        }
    }

    /** 接收备份恢复进度事件并更新进度状态。 */
    private fun updateRestoreProgress(progress: BackupRestoreProgress) {
        // Mirrors updateExportProgress for restore events, writing the same two progress fields.
        _uiState.update {
            it.copy(backupProgressText = rawText(progress.message), backupProgressPercent = progress.percent)
        }
    }

    /**
     * 手动错误日志导出分两步进行：
     * 1. 先在 ViewModel 中收集日志文本，确保页面只拿到可写入内容；
     * 2. 再打开系统创建文档界面，让用户自己选择导出位置。
     *
     * 这样导出逻辑和文件选择逻辑保持分离。
     */
    fun requestExportErrorLog() {
        // The log text is gathered before any picker opens; the requestId comes from the clock, so
        // two requests made within the same millisecond share one id.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                // Both the file name and the log text are read inside runCatching, so a failure in
                // either leads to the prepare-failed error.
                TextExportRequest(
                    requestId = System.currentTimeMillis(),
                    fileName = errorLogService.defaultFileName(),
                    text = errorLogService.collectErrorLogText()
                )
            }.onSuccess { request ->
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        pendingLogExport = request
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceText(R.string.settings_error_log_prepare_failed)
                    )
                }
            }
        }
    }

    /**
     * 当用户已经在系统保存界面选好目标文件后，再把之前准备好的日志文本真正写入。
     *
     * 写入成功后清除待导出请求。
     */
    fun exportPendingErrorLog(uri: Uri) {
        // Writes the text captured when the request was made; the log is not collected again here.
        val request = _uiState.value.pendingLogExport ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                exportService.writeTextToUri(uri, request.text)
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        pendingLogExport = null,
                        message = resourceText(R.string.settings_error_log_exported)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@launch
                // pendingLogExport is kept on failure, so exportPendingErrorLog can be called
                // again with another Uri without collecting the log again.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = resourceText(R.string.settings_error_log_export_failed)
                    )
                }
            }
        }
    }

    /** 用户取消系统保存面板后释放待导出日志。 */
    fun cancelPendingErrorLogExport() {
        // Dropping the request discards the collected text; a new export starts over with
        // requestExportErrorLog.
        _uiState.update { it.copy(pendingLogExport = null) }
    }

    /** 清除提示消息。 */
    fun clearMessage() {
        // message and errorMessage are separate fields, so clearing one leaves the other shown.
        _uiState.update { it.copy(message = null) }
    }

    /** 清除错误提示。 */
    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /** 获取仍被最近列表引用的 thumbnail 路径。 */
    private fun activeThumbnailPaths(): Set<String> {
        // Null and blank paths are skipped and duplicates merge, e.g. two documents sharing
        // "t/a.png" add one entry.
        return documents
            .mapNotNull { document -> document.thumbnailPath?.takeIf { it.isNotBlank() } }
            .toSet()
    }

    /** 把缓存清理结果转换成用户能理解的一句提示。 */
    private fun CacheCleanResult.toResultText(): SettingsText {
        // Zero deleted files gives the empty message; otherwise the count and size are shown, e.g.
        // 12 files and 1572864 bytes read as "1.5 MB".
        return if (deletedFiles == 0) {
            resourceText(R.string.settings_cache_clean_empty)
        } else {
            resourceText(
                R.string.settings_cache_clean_done,
                deletedFiles,
                freedBytes.toReadableSize()
            )
        }
    }

    /**
     * Settings ViewModel 工厂：
     * 从 `AppContainer` 取出缓存管理器、错误日志服务和导出服务，保持页面和具体实现解耦。
     */
    class Factory(
        private val appContainer: AppContainer
    ) : ViewModelProvider.Factory {
        /**
         * The unchecked cast below is guarded by the isAssignableFrom test.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom is true for SettingsViewModel itself and for any of its supertypes,
            // such as ViewModel.
            if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
                return SettingsViewModel(
                    cacheManager = appContainer.cacheManager,
                    errorLogService = appContainer.errorLogService,
                    exportService = appContainer.exportService,
                    documentExportPackageService = appContainer.documentExportPackageService,
                    documentBackupRestoreService = appContainer.documentBackupRestoreService,
                    webDavConfigStore = appContainer.webDavConfigStore,
                    observeDocumentsUseCase = appContainer.observeDocumentsUseCase
                ) as T
            }
            // A request for any other ViewModel class fails at creation time.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
