/*
 * Removes bookmarks through BookmarkRepository, either by bookmark id through invoke or by
 * document id and page index through byPage.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.repository.BookmarkRepository

class DeleteBookmarkUseCase(private val repository: BookmarkRepository) {
    suspend operator fun invoke(bookmarkId: String) {
        repository.deleteBookmark(bookmarkId)
    }

    suspend fun byPage(documentId: String, pageIndex: Int) {
        repository.deleteBookmark(documentId, pageIndex)
    }
}
