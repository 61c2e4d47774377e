/*
 * Ties one document to the export-OCR-text callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class ExportOcrTextAction(
    private val onExportOcrTextClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onExportOcrTextClick(document)
    }
}
