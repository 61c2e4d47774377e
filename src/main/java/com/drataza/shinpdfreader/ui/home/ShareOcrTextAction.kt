/*
 * Ties one document to the share-OCR-text callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class ShareOcrTextAction(
    private val onShareOcrTextClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onShareOcrTextClick(document)
    }
}
