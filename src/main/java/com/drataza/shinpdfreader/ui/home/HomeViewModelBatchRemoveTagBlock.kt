package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Tag
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private class HomeViewModelBatchRemoveTagBlock(
    private val tag: Tag,
    private val selectedIds: Set<String>,
    private val model: HomeViewModel,
) {
    suspend operator fun invoke() {
        try {
            // A group tag is removed by clearing the document's group to null rather than by
            // unlinking the tag id.
            if (tag.type == "GROUP") {
                // Runs one id at a time; the first failure ends the loop, and removals already
                // applied stay in place.
                selectedIds.forEach { documentId ->
                    model.updateDocumentGroupUseCase(documentId, null)
                }
            } else {
                selectedIds.forEach { documentId ->
                    model.removeTagFromDocumentUseCase(documentId, tag.id)
                }
            }
        } catch (error: Throwable) {
            // Cancellation is swallowed without setting an error, so leaving the screen shows no
            // failure message.
            if (error !is CancellationException) {
                model._uiState.update { current ->
                    current.copy(errorText = homeText(R.string.home_error_batch_remove_failed))
                }
            }
        }
    }
}
