/*
 * Storage contract for documents: a live list, lookups by id or URI with nullable results, and
 * updates that each change one field of the document with the given id.
 */
package com.drataza.shinpdfreader.domain.repository

import com.drataza.shinpdfreader.domain.model.Document
import kotlinx.coroutines.flow.Flow

interface DocumentRepository {
    fun observeDocuments(): Flow<List<Document>>
    suspend fun addDocument(document: Document)
    suspend fun getDocument(id: String): Document?
    suspend fun getDocumentByUri(uri: String): Document?
    suspend fun updateLastReadPage(documentId: String, page: Int)
    suspend fun updateFavorite(documentId: String, isFavorite: Boolean)
    suspend fun updateThumbnailPath(documentId: String, thumbnailPath: String?)
    suspend fun renameDocument(documentId: String, title: String)
    suspend fun deleteDocument(documentId: String)
    /**
     * groupId is nullable, like thumbnailPath, so callers may pass no group.
     */
    suspend fun updateGroup(documentId: String, groupId: String?)
}
