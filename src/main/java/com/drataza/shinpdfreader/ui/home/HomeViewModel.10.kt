package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.pdf.SearchablePdfService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.SearchDocumentsUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val searchDocumentsUseCase: SearchDocumentsUseCase,
    private val searchablePdfService: SearchablePdfService
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())

    private var searchJob: Job? = null

    private companion object

    fun requestExportSearchablePdf(document: Document) {
        // Only the exact status "NONE" is rejected here; any other value, including an unknown
        // one, is allowed to export.
        if (document.ocrStatus == "NONE") {
            _uiState.update {
                it.copy(errorMessage = homeText(R.string.home_error_ocr_required))
            }
            return
        }
        _uiState.update { currentState ->
            currentState.copy(
                documentPendingSearchablePdf = document
            )
        }
    }

    fun cancelExportSearchablePdf() {
        _uiState.update { currentState ->
            currentState.copy(
                documentPendingSearchablePdf = null
            )
        }
    }

    fun confirmExportSearchablePdf() {
        // Reading the pending document before clearing it lets a second confirm find null and
        // return, so one confirmation starts at most one export.
        val document = _uiState.value.documentPendingSearchablePdf ?: return
        _uiState.update { currentState ->
            currentState.copy(documentPendingSearchablePdf = null)
        }
        exportSearchablePdf(document)
    }

    private fun exportSearchablePdf(document: Document) {
        viewModelScope.launch {
            _uiState.update { currentState ->
                currentState.copy(
                    isCreatingSearchablePdf = true,
                    errorMessage = null
                )
            }
            // runCatching also catches the CancellationException thrown when viewModelScope is
            // cancelled; onFailure filters it out.
            runCatching {
                searchablePdfService.createSearchablePdf(document.id)
            }.onSuccess {
                _uiState.update { currentState ->
                    currentState.copy(
                        isCreatingSearchablePdf = false,
                        errorMessage = homeText(R.string.home_searchable_pdf_created)
                    )
                }
            }.onFailure { throwable ->
                // A cancelled export leaves the state untouched.
                if (throwable is CancellationException) {
                    return@onFailure
                }
                _uiState.update { currentState ->
                    currentState.copy(
                        isCreatingSearchablePdf = false,
                        errorMessage = homeText(R.string.home_error_searchable_pdf_failed)
                    )
                }
            }
        }
    }

    fun clearShareIntent() {
        _uiState.update { it.copy(shareIntent = null) }
    }

    fun clearDuplicateDocument() {
        _uiState.update { it.copy(duplicateDocument = null) }
    }

    fun updateSearchQuery(query: String) {
        _uiState.update {
            it.copy(
                searchQuery = query,
                searchResults = if (query.isBlank()) emptyList() else it.searchResults,
                isSearching = query.isNotBlank()
            )
        }

        // Cancelling before the blank check means clearing the query also stops an in-flight
        // search, so late results cannot overwrite the emptied list.
        searchJob?.cancel()

        if (query.isBlank()) {
            _uiState.update { it.copy(isSearching = false) }
            return
        }

        // Only the trimmed query reaches the use case, while the state keeps the raw text the user
        // typed.
        searchJob = viewModelScope.launch {
            searchDocumentsUseCase(query.trim())
                .catch { throwable ->
                    updateSearchQueryError(throwable = throwable)
                }
                .collectLatest { results ->
                    updateSearchResults(results = results)
                }
        }
    }

    fun showError(message: String) {
        _uiState.update { it.copy(errorMessage = rawHomeText(message)) }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun requestDocumentDetails(document: Document) {
        _uiState.update { it.copy(documentPendingDetails = document) }
    }

    fun dismissDocumentDetails() {
        _uiState.update { it.copy(documentPendingDetails = null) }
    }

    fun toggleSelectionMode() {
        _uiState.update { currentState ->
            if (currentState.isSelectionMode) {
                // Leaving selection mode drops the selection and closes the batch tag dialog, so
                // the dialog never stays open with no mode active.
                currentState.copy(
                    selectedDocumentIds = emptySet(),
                    isSelectionMode = false,
                    showBatchTagDialog = false
                )
            } else {
                currentState.copy(isSelectionMode = true)
            }
        }
    }

    fun toggleDocumentSelection(document: Document) {
        _uiState.update { currentState ->
            val updatedIds = if (currentState.selectedDocumentIds.contains(document.id)) {
                currentState.selectedDocumentIds - document.id
            } else {
                currentState.selectedDocumentIds + document.id
            }
            currentState.copy(
                selectedDocumentIds = updatedIds,
                isSelectionMode = updatedIds.isNotEmpty() || currentState.isSelectionMode
            )
        }
    }

    fun requestBatchTagManagement() {
        // An empty selection sets an error instead of opening the dialog, so the dialog never
        // opens with zero ids.
        if (_uiState.value.selectedDocumentIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_select_document)) }
            return
        }
        _uiState.update { it.copy(showBatchTagDialog = true) }
    }

    fun cancelBatchTagManagement() {
        _uiState.update { it.copy(showBatchTagDialog = false) }
    }

}
