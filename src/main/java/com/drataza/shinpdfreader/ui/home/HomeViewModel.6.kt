package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.Tag
import com.drataza.shinpdfreader.domain.usecase.AddTagToDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateAnnotatedPdfUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateTagUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.GetTagsUseCase
import com.drataza.shinpdfreader.domain.usecase.RemoveTagFromDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.SearchDocumentsFtsUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentGroupUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val getDocuments: GetDocumentsUseCase,
    private val getTags: GetTagsUseCase,
    private val searchDocumentsFts: SearchDocumentsFtsUseCase,
    private val createTagUseCase: CreateTagUseCase,
    internal val updateDocumentGroupUseCase: UpdateDocumentGroupUseCase,
    private val addTagToDocumentUseCase: AddTagToDocumentUseCase,
    private val removeTagFromDocumentUseCase: RemoveTagFromDocumentUseCase,
    private val createAnnotatedPdf: CreateAnnotatedPdfUseCase,
    private val deleteDocument: DeleteDocumentUseCase,
    private val workManager: WorkManager,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())

    fun createAndSetGroup(name: String) {
        // Every document action silently does nothing when no document is being managed.
        val targetDocument = currentManagedDocument() ?: return
        // The name is trimmed before the blank check and before creation, so "  Work " is stored
        // as "Work" and an all-space name is rejected.
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update { it.copy(userVisibleError = homeText(R.string.home_error_group_name_empty)) }
            return
        }
        viewModelScope.launch {
            // Both steps run in one runCatching, so a failure while creating the group or while
            // assigning it shows the same create-group error. If assignment fails, the new group
            // may already exist.
            runCatching {
                val group = createTagUseCase(trimmedName, "GROUP")
                updateDocumentGroupUseCase(targetDocument.id, group.id)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(userVisibleError = homeText(R.string.home_error_create_group_failed)) }
                }
            }
        }
    }

    fun setDocumentGroup(group: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        viewModelScope.launch {
            runCatching {
                updateDocumentGroupUseCase(targetDocument.id, group.id)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(userVisibleError = homeText(R.string.home_error_set_group_failed)) }
                }
            }
        }
    }

    fun clearDocumentGroup() {
        val targetDocument = currentManagedDocument() ?: return
        viewModelScope.launch {
            runCatching {
                // Passing null as the group id removes the document's group.
                updateDocumentGroupUseCase(targetDocument.id, null)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(userVisibleError = homeText(R.string.home_error_remove_group_failed)) }
                }
            }
        }
    }

    fun addTagToDocument(tag: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        // Tag changes have no runCatching, so a failure here is not turned into a user-visible
        // error.
        viewModelScope.launch { addTagToDocumentUseCase(targetDocument.id, tag.id) }
    }

    fun removeTagFromDocument(tag: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        viewModelScope.launch { removeTagFromDocumentUseCase(targetDocument.id, tag.id) }
    }

    // ── Start Batch OCR ──────────────────────────────────────────────────────

    fun startBatchOcr(document: Document) {
        // A document already queued or processing is not offered again; the user sees a running
        // notice instead of a confirmation.
        if (document.ocrStatus == "QUEUED" || document.ocrStatus == "PROCESSING") {
            _uiState.update { it.copy(userVisibleError = homeText(R.string.home_ocr_running)) }
            return
        }

        // Ask for confirmation first; confirmStartBatchOcr() enqueues the OCR.
        _uiState.update { it.copy(documentPendingFullOcr = document) }
    }

    /**
     * Dismissing the confirmation only drops the pending document; no OCR is started.
     */
    fun cancelStartBatchOcr() {
        _uiState.update { it.copy(documentPendingFullOcr = null) }
    }

    fun confirmStartBatchOcr() {
        // Snapshot the pending document before clearing it, so a second confirm finds null and
        // returns without enqueuing the same OCR twice.
        val pendingDocument = _uiState.value.documentPendingFullOcr ?: return
        _uiState.update { it.copy(documentPendingFullOcr = null) }
        enqueueBatchOcr(pendingDocument)
    }

    private companion object
}
