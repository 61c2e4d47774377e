/*
 * Exposes the repository's Flow of one document's bookmarks; invoke does not suspend and only
 * returns the Flow, which callers collect for updates.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.repository.BookmarkRepository
import kotlinx.coroutines.flow.Flow

class ObserveBookmarksUseCase(private val repository: BookmarkRepository) {
    operator fun invoke(documentId: String): Flow<List<Bookmark>> {
        return repository.observeBookmarks(documentId)
    }
}
