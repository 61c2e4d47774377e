/*
 * Holds one search result and, when invoked, hands its document id and page index, which may be
 * null, to the callback.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult

internal class SearchResultClickAction(
    private val onSearchResultClick: (String, Int?) -> Unit,
    private val result: DocumentSearchResult
) : () -> Unit {
    override fun invoke() {
        onSearchResultClick(result.documentId, result.pageIndex)
    }
}
