/*
 * Records the page a document was last read at by passing the id and page number to
 * DocumentRepository without any bounds check.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class UpdateLastReadPageUseCase(
    private val repository: DocumentRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        page: Int,
    ) {
        repository.updateLastReadPage(
            documentId = documentId,
            page = page,
        )
    }
}
