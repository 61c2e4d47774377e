/*
 * Ties one document to the favorite callback, giving a no-argument action that passes that
 * document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class FavoriteClickAction(
    private val onFavoriteClick: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onFavoriteClick(document)
    }
}
