/*
 * Ties one document to the delete-request callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class DeleteRequestAction(
    private val onDeleteRequest: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onDeleteRequest(document)
    }
}
