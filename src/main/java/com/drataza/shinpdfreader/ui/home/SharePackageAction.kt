/*
 * Ties one document to the share-package callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class SharePackageAction(
    private val onSharePackageClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onSharePackageClick(document)
    }
}
