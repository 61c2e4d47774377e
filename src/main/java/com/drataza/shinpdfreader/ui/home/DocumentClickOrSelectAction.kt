/*
 * Routes a tap on one document by reading isSelectionMode from the state it was built with: in
 * selection mode it toggles selection, otherwise it fires the click callback.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class DocumentClickOrSelectAction(
    private val uiState: HomeUiState,
    private val onDocumentSelectionToggle: (Document) -> Unit,
    private val document: Document,
    private val onDocumentClick: (Document) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (uiState.isSelectionMode) onDocumentSelectionToggle(document) else onDocumentClick(document)
    }
}
