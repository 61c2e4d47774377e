/*
 * Ties one document to the export-searchable-PDF callback, giving a no-argument action that passes
 * that same document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class ExportSearchablePdfAction(
    private val onExportSearchablePdfClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onExportSearchablePdfClick(document)
    }
}
