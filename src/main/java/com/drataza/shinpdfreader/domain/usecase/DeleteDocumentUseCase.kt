/*
 * Callable wrapper that forwards a document id to DocumentRepository.deleteDocument, adding no
 * checks of its own.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class DeleteDocumentUseCase(private val repository: DocumentRepository) {
    suspend operator fun invoke(documentId: String) {
        repository.deleteDocument(documentId)
    }
}
