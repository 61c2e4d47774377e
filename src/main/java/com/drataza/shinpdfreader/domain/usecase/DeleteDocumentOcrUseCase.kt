/*
 * Callable wrapper that forwards a document id to OcrRepository.deleteDocumentOcr and returns its
 * result.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.OcrRepository

class DeleteDocumentOcrUseCase(private val repository: OcrRepository) {
    suspend operator fun invoke(documentId: String) = repository.deleteDocumentOcr(documentId)
}
