/*
 * Callable wrapper that links a tag to a document by passing both ids to TagRepository.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.TagRepository

class AddTagToDocumentUseCase(private val repository: TagRepository) {
    suspend operator fun invoke(documentId: String, tagId: String) {
        repository.addTagToDocument(documentId, tagId)
    }
}
