/*
 * Fetches one document by id through DocumentRepository; the nullable result is passed on
 * unchanged.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class GetDocumentUseCase(private val repository: DocumentRepository) {
    suspend operator fun invoke(id: String): Document? {
        return repository.getDocument(id)
    }
}
