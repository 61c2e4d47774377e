/*
 * Room DAO for the documents table. It observes the library as a Flow of documents with their
 * group and tags, looks up single documents by id or uri, and updates single columns. Its delete
 * clears every table holding rows for a document inside one transaction. The UPDATE queries touch
 * only the columns they name, so other fields keep their values, and an id with no row changes
 * nothing.
 */
package com.drataza.shinpdfreader.data.document

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {
    /**
     * Most recently opened (or, never opened, imported) documents first.
     */
    @Transaction
    @Query("SELECT * FROM documents ORDER BY COALESCE(lastOpenedAt, importedAt) DESC")
    fun observeDocumentsWithTags(): Flow<List<DocumentWithTagsEntity>>

    /**
     * Bare row without group or tags; null when no document has this id.
     */
    @Query("SELECT * FROM documents WHERE id = :id")
    suspend fun getDocument(id: String): DocumentEntity?

    @Transaction
    @Query("SELECT * FROM documents WHERE id = :id")
    suspend fun getDocumentWithTags(id: String): DocumentWithTagsEntity?

    @Transaction
    @Query("SELECT * FROM documents WHERE uri = :uri LIMIT 1")
    suspend fun getDocumentWithTagsByUri(uri: String): DocumentWithTagsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDocument(document: DocumentEntity)

    /**
     * Saving the page also stamps lastOpenedAt, which moves the document to the front of
     * observeDocumentsWithTags' order.
     */
    @Query("UPDATE documents SET lastReadPage = :page, lastOpenedAt = :openedAt WHERE id = :id")
    suspend fun updateLastReadPage(id: String, page: Int, openedAt: Long)

    @Query("UPDATE documents SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun updateFavorite(id: String, isFavorite: Boolean)

    @Query("UPDATE documents SET thumbnailPath = :thumbnailPath WHERE id = :id")
    suspend fun updateThumbnailPath(id: String, thumbnailPath: String?)

    @Query("UPDATE documents SET title = :title WHERE id = :id")
    suspend fun renameDocument(id: String, title: String)

    @Query("UPDATE documents SET groupId = :groupId WHERE id = :id")
    suspend fun updateGroup(id: String, groupId: String?)

    /**
     * Status and progress change in a single UPDATE, so no reader sees the new status with the old
     * progress.
     */
    @Query("UPDATE documents SET ocrStatus = :status, ocrProgress = :progress WHERE id = :id")
    suspend fun updateOcrState(id: String, status: String, progress: Int)

    /**
     * Leaves ocrProgress at its stored value.
     */
    @Query("UPDATE documents SET ocrStatus = :status WHERE id = :id")
    suspend fun updateOcrStatus(id: String, status: String)

    @Query("DELETE FROM documents WHERE id = :id")
    suspend fun deleteDocumentRow(id: String)

    @Query("DELETE FROM document_tag_cross_ref WHERE documentId = :id")
    suspend fun deleteTagRefs(id: String)

    @Query("DELETE FROM bookmarks WHERE documentId = :id")
    suspend fun deleteBookmarks(id: String)

    @Query("DELETE FROM page_ocr WHERE documentId = :id")
    suspend fun deletePageOcr(id: String)

    @Query("DELETE FROM ocr_blocks WHERE documentId = :id")
    suspend fun deleteOcrBlocks(id: String)

    /**
     * Removes the document with its tag links, bookmarks and OCR, so none is left behind.
     */
    @Transaction
    suspend fun deleteDocument(id: String) {
        // Child rows go first and the document row last. Because this runs in a transaction, a
        // failure in any step rolls back all of them.
        deleteTagRefs(id)
        deleteBookmarks(id)
        deletePageOcr(id)
        deleteOcrBlocks(id)
        deleteDocumentRow(id)
    }
}
