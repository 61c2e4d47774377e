/*
 * Callable wrapper that passes a document unchanged to DocumentRepository.addDocument, so callers
 * invoke it like a function.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class AddDocumentUseCase(private val repository: DocumentRepository) {
    suspend operator fun invoke(document: Document) {
        repository.addDocument(document)
    }
}
