package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SearchQueryErrorHandler(
    private val model: HomeViewModel,
) {
    /**
     * Emits nothing to the collector, so the search flow completes after a failure.
     */
    suspend operator fun invoke(collector: FlowCollector<List<DocumentSearchResult>>, throwable: Throwable) {
        // Cancellation leaves isLoading untouched, so a newer query's loading state is not
        // cleared.
        if (throwable !is CancellationException) {
            model._uiState.update { current ->
                current.copy(
                    isLoading = false,
                    errorText = homeText(R.string.home_error_search_failed),
                )
            }
        }
    }
}
