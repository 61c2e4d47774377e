/*
 * Writes a document's OCR status and progress together in one OcrRepository call; neither the
 * status string nor the progress number is checked here.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.OcrRepository

class UpdateDocumentOcrStateUseCase(
    private val repository: OcrRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        status: String,
        progress: Int,
    ) {
        repository.updateDocumentOcrState(
            documentId = documentId,
            status = status,
            progress = progress,
        )
    }
}
