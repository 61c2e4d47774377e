/*
 * Returns the repository's Flow of document lists without suspending; each emitted list comes
 * unchanged from DocumentRepository.observeDocuments.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository
import kotlinx.coroutines.flow.Flow

class ObserveDocumentsUseCase(private val repository: DocumentRepository) {
    operator fun invoke(): Flow<List<Document>> {
        return repository.observeDocuments()
    }
}
