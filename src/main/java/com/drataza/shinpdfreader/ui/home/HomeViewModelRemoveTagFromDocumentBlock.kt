package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.Tag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private class HomeViewModelRemoveTagFromDocumentBlock(
    private val tag: Tag,
    private val model: HomeViewModel,
    private val document: Document,
) {
    suspend operator fun invoke() {
        try {
            // A group tag is detached by setting the group to null; other tags are unlinked by id.
            if (tag.type == "GROUP") {
                model.updateDocumentGroupUseCase(document.id, null)
            } else {
                model.removeTagFromDocumentUseCase(document.id, tag.id)
            }
        } catch (error: Throwable) {
            // Only real failures set errorText; cancellation is absorbed silently and not
            // rethrown.
            if (error !is CancellationException) {
                model._uiState.update { current ->
                    current.copy(errorText = homeText(R.string.home_error_remove_failed))
                }
            }
        }
    }
}
