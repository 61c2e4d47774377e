/*
 * Ties one document to the start-full-OCR callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class StartFullOcrAction(
    private val onStartFullOcrClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onStartFullOcrClick(document)
    }
}
