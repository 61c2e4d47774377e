/*
 * Declares the Room queries for the bookmarks table, keyed by document id and page index. Reads
 * come either as a live Flow or as one-shot suspend calls, and both return rows sorted by page.
 */
package com.drataza.shinpdfreader.data.bookmark

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmarks WHERE documentId = :documentId ORDER BY pageIndex ASC")
    fun observeBookmarks(documentId: String): Flow<List<BookmarkEntity>>

    @Query("SELECT * FROM bookmarks WHERE documentId = :documentId ORDER BY pageIndex ASC")
    suspend fun getBookmarks(documentId: String): List<BookmarkEntity>

    /**
     * Returns null when the page has no bookmark. LIMIT 1 picks one row when several share that
     * page.
     */
    @Query("SELECT * FROM bookmarks WHERE documentId = :documentId AND pageIndex = :pageIndex LIMIT 1")
    suspend fun getBookmark(documentId: String, pageIndex: Int): BookmarkEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookmark(bookmark: BookmarkEntity)

    @Query("DELETE FROM bookmarks WHERE id = :bookmarkId")
    suspend fun deleteBookmark(bookmarkId: String)

    /**
     * Removes every row for that document and page, not only the first match.
     */
    @Query("DELETE FROM bookmarks WHERE documentId = :documentId AND pageIndex = :pageIndex")
    suspend fun deleteBookmarkForPage(documentId: String, pageIndex: Int)
}
