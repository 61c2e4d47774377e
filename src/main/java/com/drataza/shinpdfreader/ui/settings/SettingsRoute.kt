package com.drataza.shinpdfreader.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drataza.shinpdfreader.BuildConfig
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.i18n.AppLanguage
import com.drataza.shinpdfreader.ui.theme.AppAccentTheme
import com.drataza.shinpdfreader.ui.theme.AppThemeMode

/**
 * Settings: appearance (theme, accent, language through the given callbacks), cache, sync and
 * export (WebDAV, library backup and restore, error log) and app information.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsRoute(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    themeMode: AppThemeMode,
    accentTheme: AppAccentTheme,
    appLanguage: AppLanguage,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onAccentThemeChange: (AppAccentTheme) -> Unit,
    onAppLanguageChange: (AppLanguage) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    var showLanguages by remember { mutableStateOf(false) }

    // A null uri means the save picker closed without a file, and only then is the pending export
    // cancelled instead of written.
    val backupSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) viewModel.exportPendingBackup(uri) else viewModel.cancelPendingBackupExport()
    }
    // Closing the picker does nothing. A picked file only asks for a restore, which waits for the
    // confirm dialog in SettingsDialogs.
    val backupPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::requestBackupRestore)
    }
    val logSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) viewModel.exportPendingErrorLog(uri) else viewModel.cancelPendingErrorLogExport()
    }
    // Keyed on requestId, so the save picker opens once per request and not on every
    // recomposition. A new request with the same file name still opens it again.
    LaunchedEffect(uiState.pendingBackupExport?.requestId) {
        uiState.pendingBackupExport?.let { backupSaver.launch(it.fileName) }
    }
    LaunchedEffect(uiState.pendingLogExport?.requestId) {
        uiState.pendingLogExport?.let { logSaver.launch(it.fileName) }
    }
    // resolve() is composable, so the text is resolved here in composition. It cannot be resolved
    // inside the coroutine.
    val message = uiState.message?.resolve()
    // showSnackbar suspends until the snackbar is gone, so the message is cleared only after it
    // was shown. A new message restarts this effect before the old one is cleared.
    LaunchedEffect(uiState.message) {
        message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        viewModel.clearMessage()
    }
    // Errors take the same path as messages and share the same snackbar host.
    val errorMessage = uiState.errorMessage?.resolve()
    LaunchedEffect(uiState.errorMessage) {
        errorMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(errorMessage)
        viewModel.clearError()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = { TextButton(onClick = onBack) { Text(stringResource(R.string.back)) } }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            if (uiState.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Section(R.string.settings_section_appearance)
            // Theme and accent are held by the caller and only changed through these callbacks,
            // never through viewModel.
            Entry(stringResource(R.string.dark_mode), themeMode.labelText()) { onThemeModeChange(themeMode.next()) }
            Entry(stringResource(R.string.theme_color), accentTheme.labelText()) { onAccentThemeChange(accentTheme.next()) }
            // Language opens a chooser rather than stepping to the next value like the two entries
            // above.
            Entry(stringResource(R.string.language), appLanguage.labelText()) { showLanguages = true }

            Section(R.string.cache_management)
            // Tapping the overview line recomputes the sizes shown in this section.
            Entry(
                stringResource(R.string.cache_current_size, uiState.cacheOverview.cacheBytes.toReadableSize()),
                stringResource(R.string.cache_cleanable_size, uiState.cacheOverview.totalCleanableBytes.toReadableSize())
            ) { viewModel.refreshCacheOverview() }
            // A clear entry only records the action. Nothing is deleted until the dialog in
            // SettingsDialogs is confirmed.
            Entry(stringResource(R.string.cache_clear_thumbnails), uiState.cacheOverview.thumbnailBytes.toReadableSize()) {
                viewModel.requestClear(CacheClearAction.THUMBNAILS)
            }
            Entry(stringResource(R.string.cache_clear_scan_images), uiState.cacheOverview.scanImageBytes.toReadableSize()) {
                viewModel.requestClear(CacheClearAction.SCAN_IMAGES)
            }
            Entry(stringResource(R.string.cache_clear_export_temp), uiState.cacheOverview.exportTempBytes.toReadableSize()) {
                viewModel.requestClear(CacheClearAction.EXPORT_TEMP)
            }
            Entry(stringResource(R.string.cache_clear_orphans), uiState.cacheOverview.orphanBytes.toReadableSize()) {
                viewModel.requestClear(CacheClearAction.ORPHANS)
            }

            Section(R.string.settings_section_sync_export)
            Entry(
                stringResource(R.string.webdav_sync),
                if (uiState.webDavServerUrl.isBlank()) stringResource(R.string.webdav_not_configured)
                else stringResource(R.string.webdav_configured, uiState.webDavServerUrl)
            ) { viewModel.showWebDavConfig() }
            Entry(stringResource(R.string.export_all_backup), stringResource(R.string.export_all_backup_summary)) {
                viewModel.requestBackupExport()
            }
            Entry(stringResource(R.string.restore_from_backup), stringResource(R.string.restore_from_backup_summary)) {
                // A backup can also be picked when its provider reports it as generic binary
                // rather than zip.
                backupPicker.launch(arrayOf("application/zip", "application/octet-stream"))
            }
            // The progress block is shown only while there is progress text.
            uiState.backupProgressText?.let { text ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    Text(text.resolve())
                    // The percent runs 0..100 and the bar takes 0..1, so 45 draws as 0.45.
                    LinearProgressIndicator(progress = { uiState.backupProgressPercent / 100f }, modifier = Modifier.fillMaxWidth())
                }
            }
            Entry(stringResource(R.string.export_error_log), stringResource(R.string.export_error_log_summary)) {
                viewModel.requestExportErrorLog()
            }

            Section(R.string.settings_section_app_info)
            Entry(stringResource(R.string.about_app), stringResource(R.string.about_app_summary)) { viewModel.showAbout() }
            Entry(stringResource(R.string.privacy_notice), stringResource(R.string.privacy_notice_summary)) { viewModel.showPrivacy() }
            Entry(stringResource(R.string.open_source_licenses), stringResource(R.string.open_source_licenses_summary)) {
                viewModel.showLicenses()
            }
        }
    }

    // The dialogs come after the Scaffold, so they are drawn over the whole screen.
    SettingsDialogs(uiState, viewModel)
    if (showLanguages) {
        AlertDialog(
            onDismissRequest = { showLanguages = false },
            title = { Text(stringResource(R.string.language)) },
            text = {
                Column {
                    AppLanguage.entries.forEach { language ->
                        TextButton(onClick = { showLanguages = false; onAppLanguageChange(language) }) {
                            Text(language.labelText())
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLanguages = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/**
 * This is composable because of stringResource, so it can only run during composition.
 */
@Composable
private fun SettingsText.resolve(): String = when (this) {
    is SettingsText.Resource -> stringResource(resId, *args.map { it ?: "" }.toTypedArray())
    is SettingsText.Raw -> text
}

@Composable
private fun Section(title: Int) {
    HorizontalDivider()
    Text(
        stringResource(title),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
    )
}

@Composable
private fun Entry(title: String, summary: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row responds to a tap.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(summary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * These labels use an exhaustive when, so a new enum value will not compile until it is given a
 * label.
 */
@Composable
private fun AppThemeMode.labelText(): String = stringResource(
    when (this) {
        AppThemeMode.SYSTEM -> R.string.theme_mode_system
        AppThemeMode.LIGHT -> R.string.theme_mode_light
        AppThemeMode.DARK -> R.string.theme_mode_dark
    }
)

@Composable
private fun AppAccentTheme.labelText(): String = stringResource(
    when (this) {
        AppAccentTheme.BLUE -> R.string.accent_blue
        AppAccentTheme.CYAN -> R.string.accent_cyan
        AppAccentTheme.GREEN -> R.string.accent_green
        AppAccentTheme.PURPLE -> R.string.accent_purple
        AppAccentTheme.ORANGE -> R.string.accent_orange
    }
)

@Composable
private fun AppLanguage.labelText(): String = stringResource(
    when (this) {
        AppLanguage.SYSTEM -> R.string.language_system
        AppLanguage.ZH_HANS -> R.string.language_simplified_chinese
        AppLanguage.ZH_HANT -> R.string.language_traditional_chinese
        AppLanguage.ENGLISH -> R.string.language_english
        AppLanguage.JAPANESE -> R.string.language_japanese
        AppLanguage.KOREAN -> R.string.language_korean
    }
)

@Composable
private fun SettingsDialogs(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    // Only one clear action is pending at a time. Confirm and cancel both go back to the view
    // model.
    uiState.pendingClearAction?.let { action ->
        val (title, text) = when (action) {
            CacheClearAction.THUMBNAILS -> R.string.cache_clear_thumbnails to R.string.cache_clear_thumbnails_message
            CacheClearAction.SCAN_IMAGES -> R.string.cache_clear_scan_images to R.string.cache_clear_scan_images_message
            CacheClearAction.EXPORT_TEMP -> R.string.cache_clear_export_temp to R.string.cache_clear_export_temp_message
            CacheClearAction.ORPHANS -> R.string.cache_clear_orphans to R.string.cache_clear_orphans_message
        }
        ConfirmDialog(stringResource(title), stringResource(text), viewModel::confirmClear, viewModel::cancelClear)
    }
    // The picked uri stays in state, and confirmBackupRestore takes no argument, so it works from
    // that pending uri.
    uiState.pendingBackupRestoreUri?.let {
        ConfirmDialog(
            stringResource(R.string.backup_restore_title),
            stringResource(R.string.backup_restore_message),
            viewModel::confirmBackupRestore,
            viewModel::cancelBackupRestore
        )
    }
    if (uiState.showAbout) {
        InfoDialog(stringResource(R.string.about_app), viewModel::hideAbout) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.app_version_format, BuildConfig.VERSION_NAME))
            Text(stringResource(R.string.app_description))
            Text(stringResource(R.string.app_produced_by))
        }
    }
    if (uiState.showPrivacy) {
        InfoDialog(stringResource(R.string.privacy_policy_title), viewModel::hidePrivacy) {
            Text(stringResource(R.string.privacy_policy_body))
        }
    }
    if (uiState.showLicenses) {
        InfoDialog(stringResource(R.string.open_source_licenses), viewModel::hideLicenses) {
            Text(stringResource(R.string.licenses_intro))
            listOf(
                R.string.license_usage_compose,
                R.string.license_usage_material3,
                R.string.license_usage_room,
                R.string.license_usage_workmanager,
                R.string.license_usage_pdfbox,
                R.string.license_usage_mlkit,
                R.string.license_usage_camerax
            ).forEach { Text(stringResource(it)) }
        }
    }
    if (uiState.showWebDavConfig) WebDavDialog(uiState, viewModel)
}

@Composable
private fun ConfirmDialog(title: String, text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

@Composable
private fun InfoDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { content() } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } }
    )
}

@Composable
private fun WebDavDialog(uiState: SettingsUiState, viewModel: SettingsViewModel) {
    // These fields are seeded from state only when the dialog enters composition, so later state
    // changes never overwrite edits. Reopening the dialog seeds them again.
    var serverUrl by remember { mutableStateOf(uiState.webDavServerUrl) }
    var username by remember { mutableStateOf(uiState.webDavUsername) }
    var password by remember { mutableStateOf(uiState.webDavPassword) }
    // Dismissing or cancelling drops the edits. Only Save passes the three fields on.
    AlertDialog(
        onDismissRequest = viewModel::hideWebDavConfig,
        title = { Text(stringResource(R.string.webdav_sync)) },
        text = {
            Column {
                Text(stringResource(R.string.webdav_config_message))
                OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text(stringResource(R.string.webdav_server_url_label)) }, singleLine = true)
                OutlinedTextField(username, { username = it }, label = { Text(stringResource(R.string.webdav_username_label)) }, singleLine = true)
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text(stringResource(R.string.webdav_password_label)) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.saveWebDavConfig(serverUrl, username, password) }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = viewModel::hideWebDavConfig) { Text(stringResource(R.string.cancel)) } }
    )
}
