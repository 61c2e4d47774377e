/*
 * Renames a document by passing its id and the new title straight to DocumentRepository; the title
 * is not trimmed or checked here.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class RenameDocumentUseCase(
    private val repository: DocumentRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        title: String,
    ) {
        repository.renameDocument(
            documentId = documentId,
            title = title,
        )
    }
}
