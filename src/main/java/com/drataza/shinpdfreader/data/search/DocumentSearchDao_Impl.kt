package com.drataza.shinpdfreader.data.search

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ACTUAL_TYPE_ALIAS",
    "REDUNDANT_PROJECTION", "RedundantVisibilityModifier")
public class DocumentSearchDao_Impl(
  private val __db: RoomDatabase,
) : DocumentSearchDao {
  public override fun searchDocuments(query: String): Flow<List<DocumentSearchResultRow>> {
    // The SQL must stay equivalent to the query declared on the interface, with each named
    // parameter turned into a positional placeholder.
    val _sql: String = """
        |
        |        SELECT documentId, documentTitle, pageIndex, snippet, source FROM (
        |            SELECT d.id AS documentId,
        |                   d.title AS documentTitle,
        |                   CAST(NULL AS INTEGER) AS pageIndex,
        |                   d.title AS snippet,
        |                   '标题' AS source,
        |                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
        |            FROM documents d
        |            WHERE d.title LIKE '%' || ? || '%'
        |
        |            UNION ALL
        |
        |            SELECT d.id AS documentId,
        |                   d.title AS documentTitle,
        |                   p.pageIndex AS pageIndex,
        |                   p.fullText AS snippet,
        |                   'OCR' AS source,
        |                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
        |            FROM page_ocr p
        |            INNER JOIN documents d ON d.id = p.documentId
        |            WHERE p.fullText LIKE '%' || ? || '%'
        |
        |            UNION ALL
        |
        |            SELECT d.id AS documentId,
        |                   d.title AS documentTitle,
        |                   b.pageIndex AS pageIndex,
        |                   COALESCE(b.note, '') AS snippet,
        |                   '书签' AS source,
        |                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
        |            FROM bookmarks b
        |            INNER JOIN documents d ON d.id = b.documentId
        |            WHERE COALESCE(b.note, '') LIKE '%' || ? || '%'
        |
        |            UNION ALL
        |
        |            SELECT d.id AS documentId,
        |                   d.title AS documentTitle,
        |                   CAST(NULL AS INTEGER) AS pageIndex,
        |                   t.name AS snippet,
        |                   '标签' AS source,
        |                   COALESCE(d.lastOpenedAt, d.importedAt) AS sortTime
        |            FROM tags t
        |            INNER JOIN document_tag_cross_ref r ON r.tagId = t.id
        |            INNER JOIN documents d ON d.id = r.documentId
        |            WHERE t.name LIKE '%' || ? || '%'
        |        )
        |        ORDER BY sortTime DESC, documentTitle COLLATE NOCASE ASC, pageIndex ASC
        |        
        """.trimMargin()
    // The flow re-runs the query whenever any of these five tables changes, so every table read by
    // the SQL must be listed or results go stale.
    return createFlow(__db, false, arrayOf("documents", "page_ocr", "bookmarks", "tags", "document_tag_cross_ref")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same query text is bound to all four placeholders, one per UNION ALL branch, in the
        // order they appear in the SQL; adding or reordering a branch means updating these
        // bindings.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        // Column positions are fixed by the outer SELECT list order rather than looked up by name.
        val _columnIndexOfDocumentId: Int = 0
        val _columnIndexOfDocumentTitle: Int = 1
        val _columnIndexOfPageIndex: Int = 2
        val _columnIndexOfSnippet: Int = 3
        val _columnIndexOfSource: Int = 4
        val _result: MutableList<DocumentSearchResultRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DocumentSearchResultRow
          val _tmpDocumentId: String
          _tmpDocumentId = _stmt.getText(_columnIndexOfDocumentId)
          val _tmpDocumentTitle: String
          _tmpDocumentTitle = _stmt.getText(_columnIndexOfDocumentTitle)
          val _tmpPageIndex: Int?
          if (_stmt.isNull(_columnIndexOfPageIndex)) {
            _tmpPageIndex = null
          } else {
            // Page indexes come back as SQLite integers (64-bit) and are narrowed to Int; title
            // and tag rows carry NULL here.
            _tmpPageIndex = _stmt.getLong(_columnIndexOfPageIndex).toInt()
          }
          val _tmpSnippet: String
          _tmpSnippet = _stmt.getText(_columnIndexOfSnippet)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          _item = DocumentSearchResultRow(_tmpDocumentId,_tmpDocumentTitle,_tmpPageIndex,_tmpSnippet,_tmpSource)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when stepping or reading a column throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
