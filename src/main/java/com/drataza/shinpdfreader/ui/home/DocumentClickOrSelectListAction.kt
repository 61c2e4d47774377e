package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

/**
 * Same routing as DocumentClickOrSelectAction. A tap toggles selection in selection mode and opens
 * otherwise.
 */
internal class DocumentClickOrSelectListAction(
    private val uiState: HomeUiState,
    private val onDocumentSelectionToggle: (Document) -> Unit,
    private val document: Document,
    private val onDocumentClick: (Document) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Uses the isSelectionMode of the uiState given at construction.
        if (uiState.isSelectionMode) onDocumentSelectionToggle(document) else onDocumentClick(document)
    }
}
