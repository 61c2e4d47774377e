package com.drataza.shinpdfreader.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.pdf.PdfCreationService
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.AddDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteDocumentUseCase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val addDocumentUseCase: AddDocumentUseCase,
    private val deleteDocumentUseCase: DeleteDocumentUseCase,
    private val pdfCreationService: PdfCreationService,
    private val pdfService: PdfService,
    private val thumbnailCache: ThumbnailCache
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())

    private companion object

    private fun createPdfFromImages(imageUris: List<Uri>, quality: PdfImageQuality) {
        // An empty selection does nothing and never shows the progress state.
        if (imageUris.isEmpty()) return
        viewModelScope.launch {
            // Any earlier message is cleared so that a stale result is not shown while the new job
            // runs.
            _uiState.update {
                it.copy(
                    isCreatingPdfFromImages = true,
                    blockingMessage = null
                )
            }
            runCatching {
                val result = pdfCreationService.createPdfFromImages(imageUris, quality)
                // This one random id serves both as the document's id and as the thumbnail's cache
                // key, so the two stay paired.
                val thumbnailId = UUID.randomUUID().toString()
                // A failed thumbnail leaves the document without one.
                val thumbnailPath = runCatching {
                    // The first page, index 0, is rendered as the document's thumbnail.
                    val thumbnail = pdfService.renderPage(result.uri, 0, 360)
                    // The bitmap is recycled even when saving throws, so a failed save does not
                    // keep its memory.
                    try {
                        thumbnailCache.saveThumbnail(thumbnailId, thumbnail)
                    } finally {
                        thumbnail.recycle()
                    }
                }.getOrNull()
                addDocumentUseCase(
                    Document(
                        thumbnailId,
                        result.title,
                        result.uri.toString(),
                        result.pageCount,
                        0,
                        System.currentTimeMillis(),
                        null,
                        thumbnailPath,
                        "NONE"
                    )
                )
            }.onSuccess {
                _uiState.update {
                    it.copy(blockingMessage = homeText(R.string.home_pdf_generated))
                }
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update {
                        it.copy(blockingMessage = homeText(R.string.home_error_images_to_pdf_failed))
                    }
                }
            }
            // This runs after both success and failure, so the progress flag never stays set.
            _uiState.update { it.copy(isCreatingPdfFromImages = false) }
        }
    }

    fun requestDelete(document: Document) {
        _uiState.update { it.copy(documentPendingDeletion = document) }
    }

    fun cancelDelete() {
        _uiState.update { it.copy(documentPendingDeletion = null) }
    }

    fun confirmDelete() {
        // With nothing pending, for example after a double confirm, this does nothing.
        val document = _uiState.value.documentPendingDeletion ?: return
        viewModelScope.launch {
            runCatching {
                deleteDocumentUseCase(document.id)
                // The thumbnail is removed only after the document is deleted, because a throw
                // from the first call skips this line.
                thumbnailCache.deleteThumbnail(document.thumbnailPath)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update {
                        it.copy(blockingMessage = homeText(R.string.home_error_delete_document_failed))
                    }
                }
            }
            // The pending document is cleared whatever the outcome, so the confirmation closes
            // even after a failure.
            _uiState.update { it.copy(documentPendingDeletion = null) }
        }
    }

    fun requestRename(document: Document) {
        _uiState.update { it.copy(documentPendingRename = document) }
    }

    fun cancelRename() {
        _uiState.update { it.copy(documentPendingRename = null) }
    }

}
