/*
 * Ties one document to the WebDAV upload callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class UploadWebDavAction(
    private val onUploadWebDavClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onUploadWebDavClick(document)
    }
}
