package com.drataza.shinpdfreader.ui.settings

import com.drataza.shinpdfreader.core.sync.BackupRestoreProgress

/**
 * Wraps updateRestoreProgress so it can be passed where a progress callback is expected.
 */
private class SettingsViewModelRestoreProgressRef(
    private val viewModel: SettingsViewModel
) {
    operator fun invoke(p0: BackupRestoreProgress) = viewModel.updateRestoreProgress(p0)
}
