package com.drataza.shinpdfreader.ui.settings

import com.drataza.shinpdfreader.core.sync.ExportPackageProgress

/**
 * Wraps updateExportProgress so it can be passed where a progress callback is expected.
 */
private class SettingsViewModelExportProgressRef(
    private val viewModel: SettingsViewModel
) {
    operator fun invoke(p0: ExportPackageProgress) = viewModel.updateExportProgress(p0)
}
