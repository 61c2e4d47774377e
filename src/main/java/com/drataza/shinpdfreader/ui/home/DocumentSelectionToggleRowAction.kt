package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

/**
 * Always toggles selection, whatever the mode, for the document it holds.
 */
internal class DocumentSelectionToggleRowAction(
    private val onDocumentSelectionToggle: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onDocumentSelectionToggle(document)
    }
}
