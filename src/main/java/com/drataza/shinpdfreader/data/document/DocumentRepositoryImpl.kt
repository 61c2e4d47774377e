/*
 * Implements DocumentRepository by running each DAO call on Dispatchers.IO and mapping rows to
 * domain Documents, so callers may call it from the main thread. Lookups and the observed list
 * return documents with their group and tags attached.
 */
package com.drataza.shinpdfreader.data.document

import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class DocumentRepositoryImpl(
    private val documentDao: DocumentDao
) : DocumentRepository {

    /**
     * flowOn moves both the Room query and the mapping onto IO, while collection stays in the
     * collector's context.
     */
    override fun observeDocuments(): Flow<List<Document>> =
        documentDao.observeDocumentsWithTags()
            .map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.IO)

    /**
     * Inserted with REPLACE, so if a row with the same id exists, the whole row is overwritten,
     * including lastReadPage and OCR state.
     */
    override suspend fun addDocument(document: Document) = withContext(Dispatchers.IO) {
        documentDao.insertDocument(document.toEntity())
    }

    /**
     * Null when no row has this id.
     */
    override suspend fun getDocument(id: String): Document? = withContext(Dispatchers.IO) {
        documentDao.getDocumentWithTags(id)?.toDomain()
    }

    /**
     * If several rows share a uri, the DAO's LIMIT 1 returns just one of them.
     */
    override suspend fun getDocumentByUri(uri: String): Document? = withContext(Dispatchers.IO) {
        documentDao.getDocumentWithTagsByUri(uri)?.toDomain()
    }

    /**
     * The timestamp is taken here, in epoch milliseconds, and stored as lastOpenedAt together with
     * the page.
     */
    override suspend fun updateLastReadPage(documentId: String, page: Int) = withContext(Dispatchers.IO) {
        documentDao.updateLastReadPage(documentId, page, System.currentTimeMillis())
    }

    override suspend fun updateFavorite(documentId: String, isFavorite: Boolean) = withContext(Dispatchers.IO) {
        documentDao.updateFavorite(documentId, isFavorite)
    }

    override suspend fun updateThumbnailPath(documentId: String, thumbnailPath: String?) =
        withContext(Dispatchers.IO) {
            documentDao.updateThumbnailPath(documentId, thumbnailPath)
        }

    override suspend fun renameDocument(documentId: String, title: String) = withContext(Dispatchers.IO) {
        documentDao.renameDocument(documentId, title)
    }

    /**
     * Delegates to the DAO's transactional delete, which also removes tag links, bookmarks and OCR
     * rows.
     */
    override suspend fun deleteDocument(documentId: String) = withContext(Dispatchers.IO) {
        documentDao.deleteDocument(documentId)
    }

    override suspend fun updateGroup(documentId: String, groupId: String?) = withContext(Dispatchers.IO) {
        documentDao.updateGroup(documentId, groupId)
    }
}
