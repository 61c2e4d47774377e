/*
 * Changes only a document's OCR status string through OcrRepository and sends no progress value,
 * unlike the use case that updates both together.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.OcrRepository

class UpdateDocumentOcrStatusUseCase(
    private val repository: OcrRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        status: String,
    ) {
        repository.updateDocumentOcrStatus(
            documentId = documentId,
            status = status,
        )
    }
}
