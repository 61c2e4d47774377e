/*
 * Serves bookmarks through the DAO, converting rows with the mapper functions. Every call runs on
 * the IO dispatcher, and deletes go either by bookmark id or by document and page.
 */
package com.drataza.shinpdfreader.data.bookmark

import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.repository.BookmarkRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class BookmarkRepositoryImpl(
    private val bookmarkDao: BookmarkDao
) : BookmarkRepository {

    override fun observeBookmarks(documentId: String): Flow<List<Bookmark>> {
        return bookmarkDao.observeBookmarks(documentId)
            .map { entities -> entities.map { it.toDomain() } }
            .flowOn(Dispatchers.IO)
    }

    override suspend fun saveBookmark(bookmark: Bookmark) {
        withContext(Dispatchers.IO) {
            // The insert uses REPLACE, so saving a bookmark whose id already exists overwrites
            // that row.
            bookmarkDao.insertBookmark(bookmark.toEntity())
        }
    }

    override suspend fun deleteBookmark(bookmarkId: String) {
        withContext(Dispatchers.IO) {
            bookmarkDao.deleteBookmark(bookmarkId)
        }
    }

    override suspend fun deleteBookmark(documentId: String, pageIndex: Int) {
        withContext(Dispatchers.IO) {
            bookmarkDao.deleteBookmarkForPage(documentId, pageIndex)
        }
    }
}
