/*
 * Ties one document to the export-package callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class ExportPackageAction(
    private val onExportPackageClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onExportPackageClick(document)
    }
}
