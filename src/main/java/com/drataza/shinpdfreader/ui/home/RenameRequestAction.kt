/*
 * Ties one document to the rename-request callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class RenameRequestAction(
    private val onRenameRequest: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onRenameRequest(document)
    }
}
