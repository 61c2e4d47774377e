/*
 * Moves a document into a group by passing both ids to DocumentRepository; groupId is nullable,
 * and a null is passed through unchanged.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class UpdateDocumentGroupUseCase(
    private val repository: DocumentRepository,
) {
    suspend operator fun invoke(
        documentId: String,
        groupId: String?,
    ) {
        repository.updateGroup(
            documentId = documentId,
            groupId = groupId,
        )
    }
}
