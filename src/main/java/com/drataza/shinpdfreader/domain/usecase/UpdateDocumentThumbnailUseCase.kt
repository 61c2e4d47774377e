/*
 * Gives a document a new thumbnail path by passing it to DocumentRepository; a null thumbnailPath
 * is accepted and passed on unchanged.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class UpdateDocumentThumbnailUseCase(
    private val repository: DocumentRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        thumbnailPath: String?,
    ) {
        repository.updateThumbnailPath(
            documentId = documentId,
            thumbnailPath = thumbnailPath,
        )
    }
}
