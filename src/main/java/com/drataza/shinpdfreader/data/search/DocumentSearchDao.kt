/*
 * Room DAO that finds documents whose title, OCR page text, bookmark note or tag name contains a
 * query substring. It merges the four matches into one list with a per-branch source label and a
 * snippet. Results come back as a Flow.
 */
package com.drataza.shinpdfreader.data.search

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentSearchDao {
    /**
     * Each branch sorts by last-opened time, falling back to import time. Title and tag hits carry
     * a NULL page index, which SQLite puts first under ascending order. A document appears once
     * per matching page, bookmark or tag. An empty query turns the pattern into '%%' and matches
     * every row. A % or _ in the query acts as a LIKE wildcard.
     */
    @Query(
        value = """
        SELECT documentId, documentTitle, pageIndex, snippet, source FROM (
            SELECT d.id AS documentId,
                   d.title AS documentTitle,
                   CAST(NULL AS INTEGER) AS pageIndex,
                   d.title AS snippet,
                   '标题' AS source,
                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
            FROM documents d
            WHERE d.title LIKE '%' || :query || '%'

            UNION ALL

            SELECT d.id AS documentId,
                   d.title AS documentTitle,
                   p.pageIndex AS pageIndex,
                   p.fullText AS snippet,
                   'OCR' AS source,
                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
            FROM page_ocr p
            INNER JOIN documents d ON d.id = p.documentId
            WHERE p.fullText LIKE '%' || :query || '%'

            UNION ALL

            SELECT d.id AS documentId,
                   d.title AS documentTitle,
                   b.pageIndex AS pageIndex,
                   COALESCE(b.note, '') AS snippet,
                   '书签' AS source,
                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
            FROM bookmarks b
            INNER JOIN documents d ON d.id = b.documentId
            WHERE COALESCE(b.note, '') LIKE '%' || :query || '%'

            UNION ALL

            SELECT d.id AS documentId,
                   d.title AS documentTitle,
                   CAST(NULL AS INTEGER) AS pageIndex,
                   t.name AS snippet,
                   '标签' AS source,
                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
            FROM tags t
            INNER JOIN document_tag_cross_ref r ON r.tagId = t.id
            INNER JOIN documents d ON d.id = r.documentId
            WHERE t.name LIKE '%' || :query || '%'
        )
        ORDER BY sortTime DESC, documentTitle COLLATE NOCASE ASC, pageIndex ASC
        """
    )
    /**
     * The same query value is bound into all four LIKE patterns. Room re-runs the query when any
     * of the tables it reads changes.
     */
    fun searchDocuments(query: String): Flow<List<DocumentSearchResultRow>>
}
