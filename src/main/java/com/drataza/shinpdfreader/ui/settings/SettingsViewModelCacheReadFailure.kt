package com.drataza.shinpdfreader.ui.settings

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Document
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Flow error handler for the cache read: the collector and throwable are ignored, and the import
 * flag is cleared so the UI stops showing progress.
 */
private class SettingsViewModelCacheReadFailure(
    private val viewModel: SettingsViewModel
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<Document>>,
        e: Throwable
    ) {
        viewModel._uiState.update {
            it.copy(
                isImportingCacheMetadata = false,
                actionError = resourceText(R.string.settings_cache_read_failed),
            )
        }
    }
}
