/*
 * Builds a bookmark for the current page and saves it, keeping the id and creation time when an
 * existing bookmark is edited. Any failure other than cancellation becomes an error message in the
 * UI state.
 */
package com.drataza.shinpdfreader.ui.reader

import com.drataza.shinpdfreader.core.common.toUserMessage
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.Document
import kotlinx.coroutines.flow.update
import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ReaderViewModel.persistBookmark(
    existingBookmark: Bookmark?,
    document: Document,
    state: ReaderUiState,
    trimmedNote: String
) {
    val result = try {
        val bookmark = Bookmark(
            id = existingBookmark?.id ?: UUID.randomUUID().toString(),
            documentId = document.id,
            pageIndex = state.currentPage,
            note = trimmedNote,
            createdAt = existingBookmark?.createdAt ?: System.currentTimeMillis()
        )
        saveBookmarkUseCase(bookmark)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // Catching Throwable also catches cancellation, so it is rethrown here; on success the state
    // stays unchanged.
    result.exceptionOrNull()?.let { error ->
        if (error is CancellationException) throw error
        _uiState.update { current ->
            current.copy(errorMessage = error.toUserMessage("保存书签失败"))
        }
    }
}
