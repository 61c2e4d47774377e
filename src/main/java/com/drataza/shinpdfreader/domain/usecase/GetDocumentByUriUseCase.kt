/*
 * Looks up a document by its URI string through DocumentRepository and passes on the repository's
 * nullable result unchanged.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository

class GetDocumentByUriUseCase(private val repository: DocumentRepository) {
    suspend operator fun invoke(uri: String): Document? {
        return repository.getDocumentByUri(uri)
    }
}
