/*
 * Contract for a document search that returns its results as a Flow of lists for each query.
 */
package com.drataza.shinpdfreader.domain.repository

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import kotlinx.coroutines.flow.Flow

interface SearchRepository {
    fun searchDocuments(query: String): Flow<List<DocumentSearchResult>>
}
