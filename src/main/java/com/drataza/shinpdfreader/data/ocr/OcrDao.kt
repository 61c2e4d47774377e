/*
 * Room access to OCR results kept in two tables: page_ocr holds one row of full text per document
 * page, and ocr_blocks holds the positioned text blocks of each page. replacePageOcr writes a page
 * and deleteDocumentOcr clears a document, each inside one transaction so both tables change
 * together. Full-text search goes through page_ocr_fts, joined back to page_ocr by rowid and to
 * documents for the title.
 */
package com.drataza.shinpdfreader.data.ocr

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface OcrDao {
    @Query("SELECT * FROM page_ocr WHERE documentId = :documentId AND pageIndex = :pageIndex")
    suspend fun getPageOcr(documentId: String, pageIndex: Int): PageOcrEntity?

    @Query("SELECT * FROM page_ocr WHERE documentId = :documentId ORDER BY pageIndex")
    suspend fun getDocumentOcrPages(documentId: String): List<PageOcrEntity>

    /**
     * Blocks come back in reading order: top edge first, then left edge to break ties between
     * blocks at the same height.
     */
    @Query("SELECT * FROM ocr_blocks WHERE documentId = :documentId AND pageIndex = :pageIndex ORDER BY top ASC, left ASC")
    suspend fun getBlocks(documentId: String, pageIndex: Int): List<OcrBlockEntity>

    @Query("SELECT * FROM ocr_blocks WHERE documentId = :documentId ORDER BY pageIndex ASC, top ASC, left ASC")
    suspend fun getDocumentBlocks(documentId: String): List<OcrBlockEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPageOcr(pageOcr: PageOcrEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBlocks(blocks: List<OcrBlockEntity>)

    @Query("DELETE FROM page_ocr WHERE documentId = :documentId AND pageIndex = :pageIndex")
    suspend fun deletePageOcr(documentId: String, pageIndex: Int)

    @Query("DELETE FROM ocr_blocks WHERE documentId = :documentId AND pageIndex = :pageIndex")
    suspend fun deleteBlocks(documentId: String, pageIndex: Int)

    @Query("DELETE FROM ocr_blocks WHERE documentId = :documentId")
    suspend fun deleteBlocksForDocument(documentId: String)

    @Query("DELETE FROM page_ocr WHERE documentId = :documentId")
    suspend fun deletePageOcrForDocument(documentId: String)

    @Transaction
    suspend fun replacePageOcr(pageOcr: PageOcrEntity, blocks: List<OcrBlockEntity>) {
        // Old rows are deleted first so that blocks missing from the new result do not remain,
        // since REPLACE on insert only overwrites rows whose ids match.
        deletePageOcr(pageOcr.documentId, pageOcr.pageIndex)
        deleteBlocks(pageOcr.documentId, pageOcr.pageIndex)
        insertPageOcr(pageOcr)
        // An empty list skips the insert, which leaves the page with its text row but no blocks.
        if (blocks.isNotEmpty()) insertBlocks(blocks)
    }

    @Transaction
    suspend fun deleteDocumentOcr(documentId: String) {
        deletePageOcrForDocument(documentId)
        deleteBlocksForDocument(documentId)
    }

    /**
     * The query is passed to FTS MATCH as is, so it follows FTS query syntax, not substring
     * matching. Results are ordered by document title, then page. Room re-emits this Flow when the
     * queried tables change.
     */
    @Query(
        """
        SELECT p.documentId, d.title AS documentTitle, p.pageIndex, p.fullText
        FROM page_ocr_fts
        JOIN page_ocr p ON p.rowid = page_ocr_fts.rowid
        JOIN documents d ON d.id = p.documentId
        WHERE page_ocr_fts MATCH :query
        ORDER BY d.title, p.pageIndex
        """
    )
    fun searchOcr(query: String): Flow<List<OcrSearchResultRow>>
}
