/*
 * Ties one document to the cancel-full-OCR callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class CancelFullOcrAction(
    private val onCancelFullOcrClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onCancelFullOcrClick(document)
    }
}
