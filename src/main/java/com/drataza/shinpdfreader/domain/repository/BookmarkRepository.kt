/*
 * Storage contract for bookmarks: a live per-document list, saving, and two ways of deleting.
 */
package com.drataza.shinpdfreader.domain.repository

import com.drataza.shinpdfreader.domain.model.Bookmark
import kotlinx.coroutines.flow.Flow

interface BookmarkRepository {
    fun observeBookmarks(documentId: String): Flow<List<Bookmark>>
    suspend fun saveBookmark(bookmark: Bookmark)
    suspend fun deleteBookmark(bookmarkId: String)
    /**
     * Deletes by document and page index rather than by bookmark id.
     */
    suspend fun deleteBookmark(documentId: String, pageIndex: Int)
}
