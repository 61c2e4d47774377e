package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.ExternalFileImportService
import com.drataza.shinpdfreader.core.file.FileNameResolver
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.ocr.BatchOcrScheduler
import com.drataza.shinpdfreader.core.pdf.PdfCreationService
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.core.pdf.SearchablePdfService
import com.drataza.shinpdfreader.core.sync.DocumentExportPackageService
import com.drataza.shinpdfreader.core.sync.WebDavSyncService
import com.drataza.shinpdfreader.domain.usecase.AddDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.AddTagToDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateTagUseCase
import com.drataza.shinpdfreader.domain.usecase.DeleteDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentByUriUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentOcrPagesUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveTagsUseCase
import com.drataza.shinpdfreader.domain.usecase.RemoveTagFromDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.RenameDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.SearchDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentFavoriteUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentGroupUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentOcrStateUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Home screen view model: holds the injected use cases and services, the UI state flow,
// and starts the document and tag observers on creation.
class HomeViewModel(
    private val observeDocumentsUseCase: ObserveDocumentsUseCase,
    private val getDocumentByUriUseCase: GetDocumentByUriUseCase,
    private val addDocumentUseCase: AddDocumentUseCase,
    private val deleteDocumentUseCase: DeleteDocumentUseCase,
    private val renameDocumentUseCase: RenameDocumentUseCase,
    private val updateDocumentFavoriteUseCase: UpdateDocumentFavoriteUseCase,
    private val updateDocumentGroupUseCase: UpdateDocumentGroupUseCase,
    private val observeTagsUseCase: ObserveTagsUseCase,
    private val createTagUseCase: CreateTagUseCase,
    private val addTagToDocumentUseCase: AddTagToDocumentUseCase,
    private val removeTagFromDocumentUseCase: RemoveTagFromDocumentUseCase,
    private val searchDocumentsUseCase: SearchDocumentsUseCase,
    private val getDocumentOcrPagesUseCase: GetDocumentOcrPagesUseCase,
    private val updateDocumentOcrStateUseCase: UpdateDocumentOcrStateUseCase,
    private val batchOcrScheduler: BatchOcrScheduler,
    private val exportService: ExportService,
    private val documentExportPackageService: DocumentExportPackageService,
    private val webDavSyncService: WebDavSyncService,
    private val externalFileImportService: ExternalFileImportService,
    private val searchablePdfService: SearchablePdfService,
    private val pdfCreationService: PdfCreationService,
    private val pdfService: PdfService,
    private val fileNameResolver: FileNameResolver,
    private val thumbnailCache: ThumbnailCache
) : ViewModel() {
    // All state changes go through update with copy, so concurrent writers from the two observers
    // never overwrite each other's fields.
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    // Counter kept alongside the export flow; being a plain Long touched from viewModelScope on
    // the main dispatcher, it needs no synchronization there.
    private var exportRequestId = 0L
    // At most one job per kind is held here, so a new search, package or WebDAV run can be tracked
    // separately and cancelled without affecting the others.
    private var searchJob: Job? = null
    private var packageJob: Job? = null
    private var webDavJob: Job? = null

    init {
        viewModelScope.launch {
            // The upstream catch only sets the message and leaves loading unchanged, so a thrown
            // error can keep the list in its loading state; a failed Result instead clears
            // loading. Each success replaces the whole document list and clears any earlier error.
            observeDocumentsUseCase()
                .catch { error ->
                    _uiState.update { it.copy(errorMessage = error.message ?: "文件列表暂时不可用。") }
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { documents ->
                            _uiState.update { it.copy(documents = documents, loading = false, errorMessage = null) }
                        },
                        onFailure = { error ->
                            _uiState.update { it.copy(loading = false, errorMessage = error.message ?: "文件列表暂时不可用。") }
                        }
                    )
                }
        }
        // Tags are observed in a separate coroutine so a failure here never stops document
        // updates. Both observers write errorMessage, so whichever reports last wins, and a later
        // document success clears a tag error too.
        viewModelScope.launch {
            observeTagsUseCase()
                .catch { error ->
                    _uiState.update { it.copy(errorMessage = error.message ?: "标签暂时不可用。") }
                }
                .collect { result ->
                    result.fold(
                        onSuccess = { tags -> _uiState.update { it.copy(tags = tags) } },
                        onFailure = { error -> _uiState.update { it.copy(errorMessage = error.message ?: "标签暂时不可用。") } }
                    )
                }
        }
    }

    // Private to this view model; the value is a page count above which a large PDF is flagged,
    // with 300 pages as the cutoff.
    private companion object {
        const val LARGE_PDF_PAGE_WARNING_THRESHOLD = 300
    }
}
