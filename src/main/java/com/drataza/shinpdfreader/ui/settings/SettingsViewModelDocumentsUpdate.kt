package com.drataza.shinpdfreader.ui.settings

import com.drataza.shinpdfreader.domain.model.Document

private class SettingsViewModelDocumentsUpdate(
    private val viewModel: SettingsViewModel
) {
    /**
     * Stores the new list before refreshing, since the cache overview is rebuilt from
     * viewModel.documents.
     */
    suspend operator fun invoke(latestDocuments: List<Document>) {
        viewModel.documents = latestDocuments
        viewModel.refreshCacheOverview()
    }
}
