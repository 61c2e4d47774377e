/*
 * Ties one document to the share-PDF callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class SharePdfAction(
    private val onSharePdfClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onSharePdfClick(document)
    }
}
