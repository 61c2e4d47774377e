/*
 * Applies one tag to each selected document id in turn, using the group update for "GROUP" tags
 * and the tag add otherwise.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Tag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.batchAddTagBlock(tag: Tag, selectedIds: Set<String>) {
    try {
        if (tag.type == "GROUP") {
            // A failure stops the loop: ids already handled keep the change, and the rest are
            // skipped.
            selectedIds.forEach { docId -> updateDocumentGroupUseCase(docId, tag.id) }
        } else {
            selectedIds.forEach { docId -> addTagToDocumentUseCase(docId, tag.id) }
        }
    } catch (throwable: Throwable) {
        if (throwable !is CancellationException) {
            _uiState.update { state -> 
                state.copy(errorMessage = homeText(R.string.home_error_batch_add_failed)) 
            }
        }
    }
}
