/*
 * Attaches one tag to one document, routing "GROUP" tags to the group update and every other type
 * to the tag add use case.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.Tag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun HomeViewModel.addTagToDocumentBlock(tag: Tag, document: Document) {
    try {
        if (tag.type == "GROUP") {
            updateDocumentGroupUseCase(document.id, tag.id)
        } else {
            addTagToDocumentUseCase(document.id, tag.id)
        }
    } catch (throwable: Throwable) {
        // Cancellation is caught but leaves the state untouched; any other failure shows the
        // add-failed message.
        if (throwable !is CancellationException) {
            _uiState.update { state -> 
                state.copy(errorMessage = homeText(R.string.home_error_add_failed)) 
            }
        }
    }
}
