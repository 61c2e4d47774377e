/*
 * Receives bookmark lists from a flow and writes each one into the reader view model's UI state.
 */
package com.drataza.shinpdfreader.ui.reader

import com.drataza.shinpdfreader.domain.model.Bookmark
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BookmarksCollector(
    private val viewModel: ReaderViewModel
) : FlowCollector<List<Bookmark>> {
    override suspend fun emit(value: List<Bookmark>) {
        viewModel._uiState.update { state ->
            state.copy(
                bookmarks = value,
                currentBookmark = value.firstOrNull { it.pageIndex == state.currentPage }
            )
        }
    }
}
