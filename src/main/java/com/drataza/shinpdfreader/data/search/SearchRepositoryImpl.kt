/*
 * Maps the DAO's search rows to domain search results as a Flow, with the work on Dispatchers.IO.
 */
package com.drataza.shinpdfreader.data.search

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import com.drataza.shinpdfreader.domain.repository.SearchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class SearchRepositoryImpl(
    private val documentSearchDao: DocumentSearchDao
) : SearchRepository {

    /**
     * The same query string goes to the DAO and to every row's mapping; a different query needs a
     * new call and a new Flow.
     */
    override fun searchDocuments(query: String): Flow<List<DocumentSearchResult>> =
        documentSearchDao.searchDocuments(query)
            .map { rows -> rows.map { it.toDomain(query) } }
            .flowOn(Dispatchers.IO)
}
