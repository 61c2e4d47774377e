package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.Tag
import com.drataza.shinpdfreader.domain.usecase.AddTagToDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateTagUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentGroupUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val observeDocumentsUseCase: ObserveDocumentsUseCase,
    private val getDocumentByUriUseCase: GetDocumentByUriUseCase,
    private val addDocumentUseCase: AddDocumentUseCase,
    private val deleteDocumentUseCase: DeleteDocumentUseCase,
    private val renameDocumentUseCase: RenameDocumentUseCase,
    private val updateDocumentFavoriteUseCase: UpdateDocumentFavoriteUseCase,
    private val updateDocumentGroupUseCase: UpdateDocumentGroupUseCase,
    observeTagsUseCase: ObserveTagsUseCase,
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
    private var exportRequestId = 0L

    fun batchCreateAndAttachTag(name: String) {
        // The selection is captured before launching, so a selection change while the coroutine
        // runs does not alter which documents are tagged. An empty selection still creates the tag
        // and attaches it to nothing.
        val selectedIds = _uiState.value.selectedDocumentIds
        // The name is trimmed before both the blank check and creation, so "  a " creates a tag
        // named "a" and whitespace-only input is rejected without launching.
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = homeText(R.string.home_error_tag_name_empty))
            }
            return
        }
        viewModelScope.launch {
            // A failure part-way leaves the tag created and attached to only the documents handled
            // before the throw; nothing is rolled back.
            runCatching {
                val tag = createTagUseCase(trimmedName, "TAG")
                selectedIds.forEach { documentId ->
                    addTagToDocumentUseCase(documentId, tag.id)
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(errorMessage = homeText(R.string.home_error_batch_add_tag_failed))
                }
            }
        }
    }

    fun batchCreateAndSetGroup(name: String) {
        val selectedIds = _uiState.value.selectedDocumentIds
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = homeText(R.string.home_error_group_name_empty))
            }
            return
        }
        viewModelScope.launch {
            runCatching {
                // Groups are stored as tags with the "GROUP" kind, so the new tag's id is what
                // each selected document's group is set to, replacing any previous group.
                val tag = createTagUseCase(trimmedName, "GROUP")
                selectedIds.forEach { documentId ->
                    updateDocumentGroupUseCase(documentId, tag.id)
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(errorMessage = homeText(R.string.home_error_batch_set_group_failed))
                }
            }
        }
    }

    fun batchAddTag(tag: Tag) {
        val selectedIds = _uiState.value.selectedDocumentIds
        viewModelScope.launch {
            addTagToSelected(tag, selectedIds)
        }
    }

    fun batchRemoveTag(tag: Tag) {
        val selectedIds = _uiState.value.selectedDocumentIds
        viewModelScope.launch {
            removeTagFromSelected(tag, selectedIds)
        }
    }
    private fun currentManagedDocument(): Document? {
        // Returns null when no document is pending tag management. Otherwise it prefers the copy
        // in the current document list so fresh tag changes are seen, and falls back to the
        // pending snapshot when the document is no longer listed.
        val pendingDocument = _uiState.value.documentPendingTagManagement ?: return null
        return _uiState.value.documents.firstOrNull { document ->
            document.id == pendingDocument.id
        } ?: pendingDocument
    }

    // Each export gets a strictly increasing id, starting at 1 for the first call. This is not
    // synchronized, so it must be called from a single thread.
    private fun nextExportRequestId(): Long {
        exportRequestId += 1L
        return exportRequestId
    }

    class Factory(
        private val appContainer: AppContainer
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The factory only builds HomeViewModel; any other requested class throws. The
            // unchecked cast is sound because the check above proves T is a supertype of
            // HomeViewModel.
            if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
                return HomeViewModel(
                    observeDocumentsUseCase = appContainer.observeDocumentsUseCase,
                    getDocumentByUriUseCase = appContainer.getDocumentByUriUseCase,
                    addDocumentUseCase = appContainer.addDocumentUseCase,
                    deleteDocumentUseCase = appContainer.deleteDocumentUseCase,
                    renameDocumentUseCase = appContainer.renameDocumentUseCase,
                    updateDocumentFavoriteUseCase = appContainer.updateDocumentFavoriteUseCase,
                    updateDocumentGroupUseCase = appContainer.updateDocumentGroupUseCase,
                    observeTagsUseCase = appContainer.observeTagsUseCase,
                    createTagUseCase = appContainer.createTagUseCase,
                    addTagToDocumentUseCase = appContainer.addTagToDocumentUseCase,
                    removeTagFromDocumentUseCase = appContainer.removeTagFromDocumentUseCase,
                    searchDocumentsUseCase = appContainer.searchDocumentsUseCase,
                    getDocumentOcrPagesUseCase = appContainer.getDocumentOcrPagesUseCase,
                    updateDocumentOcrStateUseCase = appContainer.updateDocumentOcrStateUseCase,
                    batchOcrScheduler = appContainer.batchOcrScheduler,
                    exportService = appContainer.exportService,
                    documentExportPackageService = appContainer.documentExportPackageService,
                    webDavSyncService = appContainer.webDavSyncService,
                    externalFileImportService = appContainer.externalFileImportService,
                    searchablePdfService = appContainer.searchablePdfService,
                    pdfCreationService = appContainer.pdfCreationService,
                    pdfService = appContainer.pdfService,
                    fileNameResolver = appContainer.fileNameResolver,
                    thumbnailCache = appContainer.thumbnailCache
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

}
