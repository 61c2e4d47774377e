/*
 * Sets or clears a document's favorite flag by passing the id and the Boolean to
 * DocumentRepository; the same call handles both directions.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class UpdateDocumentFavoriteUseCase(
    private val repository: DocumentRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        isFavorite: Boolean,
    ) {
        repository.updateFavorite(
            documentId = documentId,
            isFavorite = isFavorite,
        )
    }
}
