/*
 * Searches documents by returning SearchRepository's Flow for the query as is; the query is not
 * trimmed, and empty input is passed through.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import com.drataza.shinpdfreader.domain.repository.SearchRepository
import kotlinx.coroutines.flow.Flow

class SearchDocumentsUseCase(
    private val repository: SearchRepository,
) {
    operator fun invoke(query: String): Flow<List<DocumentSearchResult>> {
        return repository.searchDocuments(query)
    }
}
