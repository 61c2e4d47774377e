package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import kotlinx.coroutines.flow.update

private class SearchResultsHandler(
    private val model: HomeViewModel,
) {
    suspend operator fun invoke(results: List<DocumentSearchResult>) {
        // Replaces the whole result list and ends loading, even when the list is empty.
        model._uiState.update { current ->
            current.copy(searchResults = results, isLoading = false)
        }
    }
}
