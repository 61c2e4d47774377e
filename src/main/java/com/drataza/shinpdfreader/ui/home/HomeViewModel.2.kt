package com.drataza.shinpdfreader.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.FileNameResolver
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.AddDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentByUriUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val getDocumentByUriUseCase: GetDocumentByUriUseCase,
    private val addDocumentUseCase: AddDocumentUseCase,
    private val pdfService: PdfService,
    private val fileNameResolver: FileNameResolver,
    private val thumbnailCache: ThumbnailCache
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())

    fun importPdf(uri: Uri) {
        viewModelScope.launch {
            // Clearing errorMessage at the start means a message from an earlier import never
            // survives a new attempt.
            _uiState.update { it.copy(isImporting = true, errorMessage = null) }
            try {
                // Duplicates are matched on the exact URI string, so the same file reached through
                // a different URI is imported again.
                val existing = getDocumentByUriUseCase(uri.toString())
                if (existing != null) {
                    _uiState.update {
                        it.copy(
                            duplicateDocument = existing,
                            errorMessage = homeText(R.string.home_error_duplicate_document)
                        )
                    }
                    // Returning here still runs the finally block below, so isImporting is cleared
                    // on the duplicate path too.
                    return@launch
                }

                val pageCount = pdfService.getPageCount(uri)
                // A zero or negative page count is thrown so that the catch below reports it as
                // the generic import failure.
                if (pageCount <= 0) {
                    throw IllegalStateException("Empty PDF")
                }

                val now = System.currentTimeMillis()
                val documentId = UUID.randomUUID().toString()
                // A failed thumbnail does not fail the import; the cover is then left empty.
                val thumbnailPath = runCatching {
                    val thumb = pdfService.renderPage(uri, pageIndex = 0, width = 360)
                    // The bitmap is recycled whether or not saving succeeds, and only after
                    // saveThumbnail returns, so the cache must not keep it.
                    try {
                        thumbnailCache.saveThumbnail(documentId, thumb)
                    } finally {
                        thumb.recycle()
                    }
                }.getOrNull()
                val title = fileNameResolver.getDisplayName(uri)
                val document = Document(
                    id = documentId,
                    title = title,
                    uri = uri.toString(),
                    pageCount = pageCount,
                    currentPage = 0,
                    addedAt = now,
                    lastOpenedAt = null,
                    coverPath = thumbnailPath,
                    direction = "NONE"
                )

                addDocumentUseCase(document)

                // The large-file notice is set only after the document is saved. It reuses
                // errorMessage, so it replaces any earlier message.
                if (pageCount > 300) {
                    _uiState.update {
                        it.copy(
                            errorMessage = homeText(R.string.home_warning_large_pdf, pageCount)
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation is not reported as an import error.
            } catch (_: Throwable) {
                // Every other failure, including the empty-PDF case, leads to the same message.
                _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_import_pdf_failed)) }
            } finally {
                _uiState.update { it.copy(isImporting = false) }
            }
        }
    }

    private companion object
}
