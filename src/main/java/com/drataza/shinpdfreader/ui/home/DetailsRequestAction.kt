/*
 * Ties one document to the details-request callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class DetailsRequestAction(
    private val onDetailsRequest: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onDetailsRequest(document)
    }
}
