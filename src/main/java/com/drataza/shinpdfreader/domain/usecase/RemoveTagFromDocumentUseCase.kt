/*
 * Detaches one tag from one document by passing both ids to TagRepository; the suspend invoke adds
 * no checks of its own.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.TagRepository

class RemoveTagFromDocumentUseCase(
    private val repository: TagRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        tagId: String,
    ) {
        repository.removeTagFromDocument(
            documentId = documentId,
            tagId = tagId,
        )
    }
}
