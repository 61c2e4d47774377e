/*
 * Callable wrapper that returns the OCR pages OcrRepository holds for one document id.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.OcrRepository

class GetDocumentOcrPagesUseCase(private val repository: OcrRepository) {
    suspend operator fun invoke(documentId: String) = repository.getDocumentOcrPages(documentId)
}
