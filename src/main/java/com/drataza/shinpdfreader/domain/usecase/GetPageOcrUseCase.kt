/*
 * Returns the OCR result for one page of a document, or null, straight from OcrRepository.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.OcrRepository

class GetPageOcrUseCase(private val repository: OcrRepository) {
    suspend operator fun invoke(documentId: String, pageIndex: Int) = repository.getPageOcr(documentId, pageIndex)
}
