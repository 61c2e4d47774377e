/*
 * Saves a bookmark by handing the Bookmark object to BookmarkRepository unchanged; since invoke
 * suspends, it must be called from a coroutine.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.repository.BookmarkRepository

class SaveBookmarkUseCase(
    private val repository: BookmarkRepository,
) {
    suspend operator fun invoke(bookmark: Bookmark) {
        repository.saveBookmark(bookmark)
    }
}
