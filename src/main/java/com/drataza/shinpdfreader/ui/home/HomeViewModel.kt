/*
 * Drives the home document list by keeping one immutable HomeUiState in a MutableStateFlow, which
 * every action replaces through update { copy(...) } so that coroutines writing different fields
 * do not drop each other's changes. Actions that need confirmation use a request, cancel and
 * confirm sequence: request stores a pending document or request in state, the UI shows a dialog
 * from it, and confirm reads and clears that field before starting the work. Slow work runs in
 * viewModelScope inside runCatching or try; real failures set errorMessage, while a
 * CancellationException is filtered so a cancelled job reports nothing. Package export or share
 * and WebDAV upload each keep their Job, so a new run or cancelExportOrSync stops the previous
 * one, and search keeps its job so each new query replaces the last.
 */
package com.drataza.shinpdfreader.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.ExternalFileImportService
import com.drataza.shinpdfreader.core.file.FileNameResolver
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.ocr.BatchOcrScheduler
import com.drataza.shinpdfreader.core.pdf.PdfCreationService
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.core.pdf.SearchablePdfService
import com.drataza.shinpdfreader.core.sync.DocumentExportPackageService
import com.drataza.shinpdfreader.core.sync.ExportPackageProgress
import com.drataza.shinpdfreader.core.sync.WebDavSyncProgress
import com.drataza.shinpdfreader.core.sync.WebDavSyncService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import com.drataza.shinpdfreader.domain.model.Tag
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
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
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
    internal val updateDocumentGroupUseCase: UpdateDocumentGroupUseCase,
    private val observeTagsUseCase: ObserveTagsUseCase,
    private val createTagUseCase: CreateTagUseCase,
    internal val addTagToDocumentUseCase: AddTagToDocumentUseCase,
    internal val removeTagFromDocumentUseCase: RemoveTagFromDocumentUseCase,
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
    // Writable state, visible to the rest of the module. All writes here go through update, whose
    // lambda can run more than once when another writer wins the race, so the lambdas only build a
    // copy and have no side effects.
    internal val _uiState = MutableStateFlow(HomeUiState())
    // Read-only view of the same flow for the UI to collect.
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    // One counter shared by text export ids (nextExportRequestId) and package export ids
    // (requestExportPackageForIds), so no two requests from this instance share an id; it starts
    // at 0, so the first id handed out is 1.
    private var exportRequestId = 0L
    // Current search collection; cancelled on every new query so results from an older query
    // cannot land after newer ones.
    private var searchJob: Job? = null
    // Shared by package export and package share, so starting either one cancels a running run of
    // the other.
    private var packageJob: Job? = null
    private var webDavJob: Job? = null

    init {
        // A read failure shows the read-documents message; each emission replaces the whole
        // document list.
        viewModelScope.launch {
            // The returned list of documents is the source for documents in state; methods that
            // insert, rename or delete do not touch that list and rely on this observer to show
            // the change.
            observeDocumentsUseCase()
                .catch { error -> onDocumentsLoadError(error) }
                .collect { documents -> collectDocuments(documents) }
        }
        // Tags are observed in a separate coroutine so a failure here never stops document
        // updates. Both observers write errorMessage, so whichever reports last wins.
        viewModelScope.launch {
            observeTagsUseCase()
                .catch { error -> onTagsLoadError(error) }
                .collect { tags -> collectTags(tags) }
        }
    }

    // Imports a PDF in four steps: reject a URI already in the library, read the page count,
    // render a cover thumbnail, then insert a Document with OCR status "NONE".
    fun importPdf(uri: Uri) {
        viewModelScope.launch {
            // isImporting is raised before the first suspension so the UI shows progress at once;
            // the old message is cleared so a stale error does not sit beside the new import.
            _uiState.update { it.copy(isImporting = true, errorMessage = null) }
            try {
                // The lookup key is the URI string, so the same file reached through a different
                // URI is not treated as a duplicate.
                val existing = getDocumentByUriUseCase(uri.toString())
                if (existing != null) {
                    _uiState.update {
                        it.copy(
                            duplicateDocument = existing,
                            errorMessage = homeText(R.string.home_error_duplicate_document)
                        )
                    }
                    // Leaving the coroutine here still runs the finally block, so isImporting is
                    // reset for duplicates too.
                    return@launch
                }

                val pageCount = pdfService.getPageCount(uri)
                // Zero or negative page counts are rejected; the exception lands in the Throwable
                // branch below and shows the generic import failure message.
                if (pageCount <= 0) {
                    throw IllegalStateException("Empty PDF")
                }

                // One timestamp is taken before the slow rendering work and used as importedAt.
                val now = System.currentTimeMillis()
                // The random id is both the document id and the thumbnail cache key, which ties
                // the cache entry to this document for later deletion.
                val documentId = UUID.randomUUID().toString()
                // A failed thumbnail does not fail the import; the cover is then left empty.
                val thumbnailPath = runCatching {
                    // The first page is rendered at 360 px wide as the list cover.
                    val thumb = pdfService.renderPage(uri, pageIndex = 0, targetWidthPx = 360)
                    try {
                        thumbnailCache.saveThumbnail(documentId, thumb)
                    } finally {
                        // Recycling in finally frees the bitmap memory even when saving the
                        // thumbnail throws.
                        thumb.recycle()
                    }
                }.getOrNull()
                val title = fileNameResolver.getDisplayName(uri)
                val document = Document(
                    id = documentId,
                    title = title,
                    uri = uri.toString(),
                    pageCount = pageCount,
                    lastReadPage = 0,
                    importedAt = now,
                    lastOpenedAt = null,
                    thumbnailPath = thumbnailPath,
                    ocrStatus = "NONE"
                )

                // The new row reaches documents in state through the observer started in init, not
                // from this method.
                addDocumentUseCase(document)

                // The warning is written after the document is saved, so it never blocks the
                // import; for example 301 pages shows the warning and 300 does not.
                if (pageCount > LARGE_PDF_PAGE_WARNING_THRESHOLD) {
                    _uiState.update {
                        it.copy(
                            errorMessage = homeText(R.string.home_warning_large_pdf, pageCount)
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation is not reported as an import error.
            } catch (_: Throwable) {
                // Catches every other failure, including the Empty PDF exception thrown above, and
                // shows one generic message.
                _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_import_pdf_failed)) }
            } finally {
                // Runs after success, duplicate return, cancellation and failure alike.
                _uiState.update { it.copy(isImporting = false) }
            }
        }
    }

    // Copies a PDF handed in from outside the app into app storage, then imports the copy, so the
    // stored URI points to the app's own file.
    fun importExternalPdf(uri: Uri) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isImporting = true,
                    errorMessage = null
                )
            }

            runCatching {
                // The display name is resolved from the source URI before copying and passed to
                // the copy step.
                val displayName = fileNameResolver.getDisplayName(uri)

                externalFileImportService.copyPdfToFiles(
                    uri = uri,
                    displayName = displayName
                )
            }.onSuccess { importedUri ->
                _uiState.update {
                    // isImporting is cleared here because importPdf raises it again in its own
                    // coroutine.
                    it.copy(isImporting = false)
                }

                // importPdf launches a separate coroutine, so this coroutine ends at once; the
                // duplicate check then runs against the copied file's URI.
                importPdf(importedUri)
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure

                // Only real failures of the copy reach this branch, since cancellation returned
                // above.
                _uiState.update {
                    it.copy(
                        isImporting = false,
                        errorMessage = homeText(R.string.home_error_receive_pdf_failed)
                    )
                }
            }
        }
    }

    // An empty pick is ignored, so no quality dialog opens for nothing.
    fun handleImagesSelected(imageUris: List<Uri>) {
        // Storing the URIs is what asks the UI to show the image PDF confirmation.
        if (imageUris.isEmpty()) return

        _uiState.update {
            it.copy(pendingImagePdfUris = imageUris)
        }
    }

    fun cancelPendingImagePdf() {
        _uiState.update {
            it.copy(pendingImagePdfUris = emptyList())
        }
    }

    fun confirmPendingImagePdf(quality: PdfImageQuality) {
        // The list is read before it is cleared; if nothing was pending it is empty and
        // createPdfFromImages returns without launching.
        val imageUris = _uiState.value.pendingImagePdfUris

        _uiState.update {
            it.copy(pendingImagePdfUris = emptyList())
        }

        createPdfFromImages(
            imageUris = imageUris,
            quality = quality
        )
    }

    private fun createPdfFromImages(imageUris: List<Uri>, quality: PdfImageQuality) {
        // Guards direct calls with an empty list, so no empty PDF is built.
        if (imageUris.isEmpty()) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isCreatingPdf = true,
                    errorMessage = null
                )
            }
            runCatching {
                // The service returns the new file's URI, title and page count, which the rest of
                // this block uses.
                val result = pdfCreationService.createPdfFromImages(imageUris, quality)
                // This random id is both the thumbnail cache key and the document id passed as the
                // first Document argument below.
                val thumbnailId = UUID.randomUUID().toString()
                // A failed thumbnail leaves the document without one.
                val thumbnailPath = runCatching {
                    // Same 360 px first page cover as in importPdf.
                    val thumbnail = pdfService.renderPage(result.uri, 0, 360)
                    try {
                        thumbnailCache.saveThumbnail(thumbnailId, thumbnail)
                    } finally {
                        thumbnail.recycle()
                    }
                }.getOrNull()
                // Arguments are positional here, so their order must match the Document
                // constructor; lastReadPage is 0, lastOpenedAt null and OCR status "NONE", as for
                // a plain import.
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
                    // The success notice is delivered through errorMessage, the same field used
                    // for failures.
                    it.copy(errorMessage = homeText(R.string.home_pdf_generated))
                }
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update {
                        it.copy(errorMessage = homeText(R.string.home_error_images_to_pdf_failed))
                    }
                }
            }
            // Runs after either outcome, so the creating indicator always clears once the block
            // finishes.
            _uiState.update { it.copy(isCreatingPdf = false) }
        }
    }

    fun requestDelete(document: Document) {
        // Storing the document opens the delete confirmation; nothing is removed yet.
        _uiState.update { it.copy(documentPendingDeletion = document) }
    }

    fun cancelDelete() {
        _uiState.update { it.copy(documentPendingDeletion = null) }
    }

    fun confirmDelete() {
        // Without a pending document there is nothing to confirm and no coroutine starts.
        val document = _uiState.value.documentPendingDeletion ?: return
        viewModelScope.launch {
            runCatching {
                // The record is deleted before the thumbnail, so if the record deletion throws the
                // thumbnail file is kept.
                deleteDocumentUseCase(document.id)
                thumbnailCache.deleteThumbnail(document.thumbnailPath)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update {
                        it.copy(errorMessage = homeText(R.string.home_error_delete_document_failed))
                    }
                }
            }
            // Cleared after both outcomes, so the dialog closes even when deletion failed.
            _uiState.update { it.copy(documentPendingDeletion = null) }
        }
    }

    fun requestRename(document: Document) {
        _uiState.update { it.copy(documentPendingRename = document) }
    }

    fun cancelRename() {
        _uiState.update { it.copy(documentPendingRename = null) }
    }

    // Renames the document held in documentPendingRename with the trimmed title; a blank title
    // such as "   " shows an error and leaves the dialog open.
    fun confirmRename(title: String) {
        val document = _uiState.value.documentPendingRename ?: return
        val nextTitle = title.trim()
        if (nextTitle.isBlank()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_name_empty)) }
            return
        }

        viewModelScope.launch {
            runCatching {
                // The trimmed title is stored, so " Notes " is saved as "Notes".
                renameDocumentUseCase(document.id, nextTitle)
            }.onSuccess {
                // The dialog closes only on success, so after a failure it stays open for another
                // try.
                _uiState.update { it.copy(documentPendingRename = null) }
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_rename_failed)) }
                }
            }
        }
    }

    // Writes the negation of the passed snapshot's flag; the list picks up the new value through
    // the document observer.
    fun toggleFavorite(document: Document) {
        viewModelScope.launch {
            runCatching {
                updateDocumentFavoriteUseCase(document.id, !document.isFavorite)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_update_favorite_failed)) }
                }
            }
        }
    }

    fun toggleFavoriteFilter() {
        // Only the flag is flipped here; filtering itself is not done in this method.
        _uiState.update { it.copy(favoriteOnly = !it.favoriteOnly) }
    }

    fun selectTagFilter(tagId: String?) {
        _uiState.update { it.copy(selectedTagId = tagId) }
    }

    fun selectGroupFilter(groupId: String?) {
        _uiState.update { it.copy(selectedGroupId = groupId) }
    }

    fun requestTagManagement(document: Document) {
        // Opens tag management for this document; the tag and group methods below act on it
        // through currentManagedDocument.
        _uiState.update { it.copy(documentPendingTagManagement = document) }
    }

    fun cancelTagManagement() {
        _uiState.update { it.copy(documentPendingTagManagement = null) }
    }

    // Creates a new tag of type "TAG" and links it to the document under tag management; a blank
    // name after trimming shows an error and nothing is created.
    fun createAndAttachTag(name: String) {
        val document = currentManagedDocument() ?: return
        val tagName = name.trim()
        if (tagName.isBlank()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_tag_name_empty)) }
            return
        }

        viewModelScope.launch {
            runCatching {
                val tag = createTagUseCase(tagName, "TAG")
                // The link is made after creation, so if linking fails the new tag still exists
                // without this document.
                addTagToDocumentUseCase(document.id, tag.id)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_create_tag_failed)) }
                }
            }
        }
    }

    // Creates a tag of type "GROUP" and stores its id as the document's group rather than linking
    // it like a tag.
    fun createAndSetGroup(name: String) {
        val targetDocument = currentManagedDocument() ?: return
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_group_name_empty)) }
            return
        }
        viewModelScope.launch {
            runCatching {
                val group = createTagUseCase(trimmedName, "GROUP")
                updateDocumentGroupUseCase(targetDocument.id, group.id)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_create_group_failed)) }
                }
            }
        }
    }

    // Assigns an existing group to the document under tag management; the document's earlier group
    // id is replaced.
    fun setDocumentGroup(group: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        viewModelScope.launch {
            runCatching {
                updateDocumentGroupUseCase(targetDocument.id, group.id)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_set_group_failed)) }
                }
            }
        }
    }

    fun clearDocumentGroup() {
        val targetDocument = currentManagedDocument() ?: return
        viewModelScope.launch {
            runCatching {
                // Passing null clears the document's group.
                updateDocumentGroupUseCase(targetDocument.id, null)
            }.onFailure { error ->
                if (error !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_remove_group_failed)) }
                }
            }
        }
    }

    fun addTagToDocument(tag: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        // The document is resolved before launching, so closing or switching the dialog afterwards
        // does not change which document is updated.
        viewModelScope.launch { addTagToDocumentBlock(tag, targetDocument) }
    }

    fun removeTagFromDocument(tag: Tag) {
        val targetDocument = currentManagedDocument() ?: return
        // The block called here handles both tags and groups and reports its own errors.
        viewModelScope.launch { removeTagFromDocumentBlock(tag, targetDocument) }
    }

    // ── Start Batch OCR ──────────────────────────────────────────────────────

    fun startBatchOcr(document: Document) {
        // Refuses a second start while the document is queued or processing and tells the user OCR
        // is already running.
        if (document.ocrStatus == "QUEUED" || document.ocrStatus == "PROCESSING") {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_ocr_running)) }
            return
        }

        // Ask for confirmation first; confirmStartBatchOcr() enqueues the OCR.
        _uiState.update { it.copy(documentPendingFullOcr = document) }
    }

    fun cancelStartBatchOcr() {
        _uiState.update { it.copy(documentPendingFullOcr = null) }
    }

    fun confirmStartBatchOcr() {
        // The pending document is read and cleared before enqueueing, so a repeated confirm finds
        // nothing and does nothing.
        val pendingDocument = _uiState.value.documentPendingFullOcr ?: return
        _uiState.update { it.copy(documentPendingFullOcr = null) }
        enqueueBatchOcr(pendingDocument)
    }

    // Marks the document QUEUED with progress 0, then hands it to the scheduler; documents that
    // finished before take the restart path, all others enqueue.
    private fun enqueueBatchOcr(document: Document) {
        // Already completed documents are restarted rather than queued again.
        val wasCompleted = document.ocrStatus == "COMPLETED"
        viewModelScope.launch {
            runCatching {
                // The status is written before scheduling so the list shows QUEUED as soon as the
                // observer emits.
                updateDocumentOcrStateUseCase(
                    documentId = document.id,
                    status = "QUEUED",
                    progress = 0
                )
                if (wasCompleted) {
                    batchOcrScheduler.restart(document.id)
                } else {
                    batchOcrScheduler.enqueue(document.id)
                }
            }.onSuccess {
                // The notice differs by path: restart for a completed document, queued otherwise.
                _uiState.update { current ->
                    current.copy(
                        errorMessage = if (wasCompleted) {
                            homeText(R.string.home_ocr_restart_completed)
                        } else {
                            homeText(R.string.home_ocr_queued)
                        }
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        errorMessage = homeText(R.string.home_error_start_full_ocr_failed)
                    )
                }
            }
        }
    }

    // Cancels only queued or processing OCR; any other status shows the no-task message and
    // nothing is scheduled or written.
    fun cancelBatchOcr(document: Document) {
        if (
            document.ocrStatus != "QUEUED" &&
            document.ocrStatus != "PROCESSING"
        ) {
            _uiState.update { current ->
                current.copy(errorMessage = homeText(R.string.home_error_no_ocr_task))
            }
            return
        }

        viewModelScope.launch {
            runCatching {
                // The scheduled work is cancelled first, then the status becomes CANCELLED with
                // the document's last known progress kept, for example 40 stays 40.
                batchOcrScheduler.cancel(document.id)
                updateDocumentOcrStateUseCase(
                    documentId = document.id,
                    status = "CANCELLED",
                    progress = document.ocrProgress
                )
            }.onSuccess {
                _uiState.update { current ->
                    current.copy(
                        errorMessage = homeText(R.string.home_ocr_cancelled)
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        errorMessage = homeText(R.string.home_error_cancel_ocr_failed)
                    )
                }
            }
        }
    }

    // Builds the full OCR text for one document and stores it as a pending export; the UI then
    // picks a destination and calls exportPendingText with it.
    fun requestExportDocumentOcr(document: Document) {
        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    isExporting = true,
                    errorMessage = null
                )
            }
            runCatching {
                val pages = getDocumentOcrPagesUseCase(document.id)
                val content = exportService.buildDocumentOcrText(document.title, pages)
                // Each request gets a new id from the shared counter, so exporting the same
                // document twice yields two distinct requests.
                TextExportRequest(
                    requestId = nextExportRequestId(),
                    fileName = exportService.documentOcrFileName(document.title),
                    text = content
                )
            }.onSuccess { request ->
                _uiState.update { current ->
                    current.copy(
                        isExporting = false,
                        pendingTextExport = request
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        isExporting = false,
                        errorMessage = homeText(R.string.home_error_export_ocr_full_failed)
                    )
                }
            }
        }
    }

    fun exportPendingText(uri: Uri) {
        // Write the pending text export to the given URI.
        val request = _uiState.value.pendingTextExport ?: return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    errorMessage = null
                )
            }
            runCatching {
                exportService.writeTextToUri(
                    uri,
                    request.text
                )
            }
                .onSuccess {
                    // Only success clears the pending request; after a failure it stays, so the
                    // text can be written to another location.
                    _uiState.update {
                        it.copy(
                            isExporting = false,
                            pendingTextExport = null,
                            errorMessage = homeText(R.string.home_export_success)
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isExporting = false,
                            errorMessage = homeText(R.string.home_export_failed)
                        )
                    }
                }
        }
    }

    // A single document export uses its title for the default package name.
    fun requestExportPackage(document: Document) {
        requestExportPackageForIds(
            documentIds = listOf(document.id),
            title = document.title
        )
    }

    // Export the current selection in the order it is stored in Home state.
    fun requestExportSelectedPackage() {
        val documentIds = _uiState.value.selectedDocumentIds.toList()
        requestExportPackageForIds(documentIds = documentIds, title = null)
    }

    fun requestExportAllPackage() {
        // Export every document currently in Home state.
        val documentIds = _uiState.value.documents.map { it.id }
        requestExportPackageForIds(documentIds = documentIds, title = null)
    }

    // Stores a package request holding the document ids and a default file name; an empty id list
    // only shows the select-document error.
    private fun requestExportPackageForIds(documentIds: List<String>, title: String?) {
        // Store a package request with a default file name; writing happens in exportPendingPackage.
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_select_document)) }
            return
        }
        // Uses the same counter as nextExportRequestId, so package and text ids never collide.
        exportRequestId += 1L
        _uiState.update {
            it.copy(
                pendingPackageExport = PackageExportRequest(
                    exportRequestId,
                    documentExportPackageService.defaultPackageName(title, documentIds.size),
                    documentIds
                )
            )
        }
    }

    fun exportPendingPackage(uri: Uri) {
        // Write the package request to the given URI through the package service.
        val request = _uiState.value.pendingPackageExport ?: return
        // Only one package job runs at a time. Its progress callback writes packageProgressPercent,
        // so two jobs running together would interleave their counts in the shared state.
        packageJob?.cancel()
        // pendingPackageExport is cleared at the start so the destination step is not offered
        // again while writing.
        packageJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    pendingPackageExport = null,
                    isExporting = true,
                    packageProgressText = homeText(R.string.home_package_exporting),
                    packageProgressPercent = 0,
                    errorMessage = null
                )
            }
            runCatching {
                // Progress reports come back through updatePackageProgress while the package is
                // written.
                documentExportPackageService.writePackageToUri(
                    request.documentIds,
                    uri,
                    request.fileName,
                    ::updatePackageProgress
                )
            }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isExporting = false,
                            packageProgressText = null,
                            packageProgressPercent = 0,
                            errorMessage = homeText(R.string.home_package_export_success)
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isExporting = false,
                            packageProgressText = null,
                            packageProgressPercent = 0,
                            errorMessage = homeText(R.string.home_error_export_package_failed)
                        )
                    }
                }
        }
    }

    // Drops the pending package request without writing a package; a job already running is not
    // touched.
    fun cancelPendingPackageExport() {
        // Drop the pending package request without writing a package.
        _uiState.update {
            it.copy(
                pendingPackageExport = null
            )
        }
    }

    fun sharePackage(document: Document) {
        sharePackageForIds(
            documentIds = listOf(document.id),
            title = document.title
        )
    }

    // Share the current selection in Home state order.
    fun shareSelectedPackage() {
        sharePackageForIds(
            documentIds = _uiState.value.selectedDocumentIds.toList(),
            title = null
        )
    }

    fun shareAllPackage() {
        val documentIds = _uiState.value.documents.map { it.id }
        sharePackageForIds(
            documentIds = documentIds,
            title = null
        )
    }

    // Shares a package instead of saving it: a temporary package is built, turned into a share
    // intent and stored in shareIntent for the UI to launch.
    private fun sharePackageForIds(documentIds: List<String>, title: String?) {
        // Create a temporary package, then hand off a share intent.
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_select_document)) }
            return
        }
        // Uses the same job field as package export, so a share cancels a running export and an
        // export cancels a running share.
        packageJob?.cancel()
        packageJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    packageProgressText = homeText(R.string.home_package_share_preparing),
                    packageProgressPercent = 0,
                    errorMessage = null
                )
            }
            runCatching {
                val result = documentExportPackageService.createTemporaryPackage(
                    documentIds,
                    documentExportPackageService.defaultPackageName(
                        title,
                        documentIds.size
                    ),
                    ::updatePackageProgress
                )
                // Building the intent is inside runCatching, so a failure here shows the share
                // failure message too.
                documentExportPackageService.createSharePackageIntent(result)
            }
                .onSuccess { intent ->
                    _uiState.update { current ->
                        current.copy(
                                isExporting = false,
                                packageProgressText = null,
                                packageProgressPercent = 0,
                                shareIntent = intent
                            )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isExporting = false,
                            packageProgressText = null,
                            packageProgressPercent = 0,
                            errorMessage = homeText(R.string.home_error_share_package_failed)
                        )
                    }
                }
        }
    }

    // All three upload entry points pass force as false.
    fun uploadPackageToWebDav(document: Document) {
        uploadWebDavForIds(listOf(document.id), force = false)
    }

    fun uploadSelectedToWebDav() {
        uploadWebDavForIds(_uiState.value.selectedDocumentIds.toList(), force = false)
    }

    fun uploadAllToWebDav() {
        val allIds = _uiState.value.documents.map { it.id }
        uploadWebDavForIds(allIds, force = false)
    }

    // Uploads the given documents to WebDAV with progress reports; an empty id list only shows the
    // select-document error.
    private fun uploadWebDavForIds(documentIds: List<String>, force: Boolean) {
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_select_document)) }
            return
        }

        // webDavJob is separate from packageJob, so an upload and a package job can run together;
        // both set isExporting, and whichever ends first clears it.
        webDavJob?.cancel()
        webDavJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    webDavProgressText = homeText(R.string.home_webdav_uploading),
                    webDavProgressPercent = 0,
                    errorMessage = null
                )
            }
            runCatching {
                webDavSyncService.uploadDocuments(
                    documentIds = documentIds,
                    force = force,
                    onProgress = ::updateWebDavProgress
                )
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        isExporting = false,
                        webDavProgressText = null,
                        webDavProgressPercent = 0,
                        errorMessage = homeText(R.string.home_webdav_upload_done, result.uploaded, result.skipped)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(
                        isExporting = false,
                        webDavProgressText = null,
                        webDavProgressPercent = 0,
                        errorMessage = homeText(R.string.home_error_webdav_upload_failed)
                    )
                }
            }
        }
    }

    // Stops package and WebDAV work and resets their state here, because the cancelled jobs'
    // failure handlers return on CancellationException without touching state.
    fun cancelExportOrSync() {
        packageJob?.cancel()
        webDavJob?.cancel()
        _uiState.update {
            // The pending package request is dropped too; pendingTextExport and running text or
            // OCR exports are not affected.
            it.copy(
                isExporting = false,
                pendingPackageExport = null,
                packageProgressText = null,
                packageProgressPercent = 0,
                webDavProgressText = null,
                webDavProgressPercent = 0,
                errorMessage = homeText(R.string.home_operation_cancelled)
            )
        }
    }

    // Turns a package progress report into step text and a percent; the percent is passed through
    // as given.
    internal fun updatePackageProgress(progress: ExportPackageProgress) {
        // Shown step stays within 1..total, with total taken as at least 1
        val current = progress.current.coerceAtLeast(1).coerceAtMost(progress.total.coerceAtLeast(1))
        _uiState.update {
            it.copy(
                packageProgressText = homeText(R.string.home_package_progress, current, progress.total),
                packageProgressPercent = progress.percent
            )
        }
    }

    // Same step text and clamping as updatePackageProgress, written to the WebDAV fields instead.
    internal fun updateWebDavProgress(progress: WebDavSyncProgress) {
        // Shown step stays within 1..total, with total taken as at least 1
        val current = progress.current.coerceAtLeast(1).coerceAtMost(progress.total.coerceAtLeast(1))
        _uiState.update {
            it.copy(
                webDavProgressText = homeText(R.string.home_webdav_progress, current, progress.total),
                webDavProgressPercent = progress.percent
            )
        }
    }

    fun cancelPendingTextExport() {
        // Drops the pending text request; the text built for it is discarded.
        _uiState.update {
            it.copy(
                pendingTextExport = null
            )
        }
    }

    // Builds the same OCR text as requestExportDocumentOcr but returns a share intent instead of a
    // pending file export.
    fun shareDocumentOcrText(document: Document) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isExporting = true,
                    errorMessage = null
                )
            }
            runCatching {
                val pages = getDocumentOcrPagesUseCase(document.id)
                val text = exportService.buildDocumentOcrText(document.title, pages)
                // The share subject is the document title followed by " OCR".
                exportService.createShareTextIntent(text, "${document.title} OCR")
            }.onSuccess { intent ->
                _uiState.update {
                    it.copy(
                        isExporting = false,
                        shareIntent = intent
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(
                        isExporting = false,
                        errorMessage = homeText(R.string.home_error_share_ocr_full_failed)
                    )
                }
            }
        }
    }

    /**
     * Unlike the OCR share, this never sets isExporting, so no working indicator is shown while the
     * intent is created.
     */
    fun sharePdf(document: Document) {
        viewModelScope.launch {
            runCatching {
                // The intent is built from the Document itself, with no OCR data loaded.
                exportService.createSharePdfIntent(document)
            }.onSuccess { intent ->
                _uiState.update { it.copy(shareIntent = intent) }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(errorMessage = homeText(R.string.home_error_share_pdf_failed))
                }
            }
        }
    }

    fun requestExportSearchablePdf(document: Document) {
        // Documents with OCR status "NONE" are refused; any other status, including queued,
        // processing or cancelled, goes on to the confirmation step.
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
        // The pending document is read and cleared before the export starts, so a repeated confirm
        // does nothing.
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
                    isExporting = true,
                    errorMessage = null
                )
            }
            runCatching {
                // Only the document id is passed; the service loads what it needs itself.
                searchablePdfService.createSearchablePdf(document.id)
            }.onSuccess {
                _uiState.update { currentState ->
                    currentState.copy(
                        isExporting = false,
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
                        isExporting = false,
                        errorMessage = homeText(R.string.home_error_searchable_pdf_failed)
                    )
                }
            }
        }
    }

    fun clearShareIntent() {
        // Called after the UI has used the intent, so the same share is not launched twice.
        _uiState.update { it.copy(shareIntent = null) }
    }

    fun clearDuplicateDocument() {
        _uiState.update { it.copy(duplicateDocument = null) }
    }

    // Stores the typed query and searches on its trimmed form; a blank query clears results and
    // stops any running search.
    fun updateSearchQuery(query: String) {
        _uiState.update {
            // For a non-blank query old results stay visible while isSearching is true, so the
            // list does not flash empty between keystrokes.
            it.copy(
                searchQuery = query,
                searchResults = if (query.isBlank()) emptyList() else it.searchResults,
                isSearching = query.isNotBlank()
            )
        }

        // Cancelling before launching keeps only the newest query's collector alive.
        searchJob?.cancel()

        if (query.isBlank()) {
            _uiState.update { it.copy(isSearching = false) }
            return
        }

        searchJob = viewModelScope.launch {
            // Searching uses the trimmed query while searchQuery keeps the text exactly as typed.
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
        // The message passes through rawHomeText rather than a string resource lookup.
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
        // Leaving selection mode clears the selection and closes batch tag management; entering
        // keeps any current selection.
        _uiState.update { currentState ->
            if (currentState.isSelectionMode) {
                currentState.copy(
                    selectedDocumentIds = emptySet(),
                    isSelectionMode = false,
                    showBatchTagManagement = false
                )
            } else {
                currentState.copy(isSelectionMode = true)
            }
        }
    }

    // Adds or removes one id; picking a document turns selection mode on, while removing the last
    // id keeps the mode on because the current flag is ORed in.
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
        // Batch tag management opens only with at least one selected document.
        if (_uiState.value.selectedDocumentIds.isEmpty()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_select_document)) }
            return
        }
        _uiState.update { it.copy(showBatchTagManagement = true) }
    }

    fun cancelBatchTagManagement() {
        _uiState.update { it.copy(showBatchTagManagement = false) }
    }

    // Creates one "TAG" and links it to every selected document; the selection is captured before
    // launching, so later changes do not affect this run.
    fun batchCreateAndAttachTag(name: String) {
        val selectedIds = _uiState.value.selectedDocumentIds
        val trimmedName = name.trim()
        if (trimmedName.isBlank()) {
            _uiState.update {
                it.copy(errorMessage = homeText(R.string.home_error_tag_name_empty))
            }
            return
        }
        viewModelScope.launch {
            runCatching {
                val tag = createTagUseCase(trimmedName, "TAG")
                // If linking fails part way, the documents already handled keep the tag and the
                // rest are skipped; with an empty selection the tag is created but linked to
                // nothing.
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

    // Creates one "GROUP" and sets it as the group of every selected document, replacing each
    // earlier group.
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
                val tag = createTagUseCase(trimmedName, "GROUP")
                // A failure stops the loop, so only the documents before it get the new group.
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
        // The selection is captured before launching, as in the other batch actions.
        val selectedIds = _uiState.value.selectedDocumentIds
        viewModelScope.launch {
            batchAddTagBlock(tag, selectedIds)
        }
    }

    fun batchRemoveTag(tag: Tag) {
        // Group or tag removal is decided inside removeTagFromSelected from the tag's type.
        val selectedIds = _uiState.value.selectedDocumentIds
        viewModelScope.launch {
            removeTagFromSelected(tag, selectedIds)
        }
    }
    // Returns the document under tag management, preferring its entry in the current list so its
    // tags and group are up to date; if the id is no longer in the list the stored snapshot is
    // used, and null means tag management is closed.
    private fun currentManagedDocument(): Document? {
        val pendingDocument = _uiState.value.documentPendingTagManagement ?: return null
        return _uiState.value.documents.firstOrNull { document ->
            document.id == pendingDocument.id
        } ?: pendingDocument
    }

    // Pre-increments the shared counter, so the first id returned is 1.
    private fun nextExportRequestId(): Long {
        exportRequestId += 1L
        return exportRequestId
    }

    // Builds HomeViewModel from the app container's use cases and services for ViewModelProvider.
    class Factory(
        private val appContainer: AppContainer
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype of HomeViewModel, such as
            // ViewModel itself.
            if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
                // The unchecked cast is sound because the check above ensured T can hold a
                // HomeViewModel.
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
            // Any other requested class is refused with its name in the message.
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }

    // Removing a "GROUP" clears the document's group field, since groups are stored there and not
    // as tag links; any other type removes the tag link.
    internal suspend fun removeTagFromDocumentBlock(tag: Tag, document: Document) {
        try {
            if (tag.type == "GROUP") {
                updateDocumentGroupUseCase(document.id, null)
            } else {
                removeTagFromDocumentUseCase(document.id, tag.id)
            }
        } catch (error: Throwable) {
            // Only real failures set errorMessage; cancellation is absorbed silently and not
            // rethrown.
            if (error !is CancellationException) {
                _uiState.update { current ->
                    current.copy(errorMessage = homeText(R.string.home_error_remove_failed))
                }
            }
        }
    }

    // Batch form of removeTagFromDocumentBlock over the captured ids; a failure stops the loop,
    // earlier removals stay and one batch error is shown.
    internal suspend fun removeTagFromSelected(tag: Tag, selectedIds: Set<String>) {
        try {
            if (tag.type == "GROUP") {
                selectedIds.forEach { documentId ->
                    updateDocumentGroupUseCase(documentId, null)
                }
            } else {
                selectedIds.forEach { documentId ->
                    removeTagFromDocumentUseCase(documentId, tag.id)
                }
            }
        } catch (error: Throwable) {
            if (error !is CancellationException) {
                _uiState.update { current ->
                    current.copy(errorMessage = homeText(R.string.home_error_batch_remove_failed))
                }
            }
        }
    }

    private fun updateSearchResults(results: List<DocumentSearchResult>) {
        // Replaces the whole result list and ends the search, even when the list is empty.
        _uiState.update { current ->
            current.copy(searchResults = results, isSearching = false)
        }
    }

    private fun updateSearchQueryError(throwable: Throwable) {
        // Cancellation leaves isSearching untouched, so a newer query's searching state is not
        // cleared.
        if (throwable !is CancellationException) {
            _uiState.update { current ->
                current.copy(
                    isSearching = false,
                    errorMessage = homeText(R.string.home_error_search_failed),
                )
            }
        }
    }

    private companion object {
        /**
         * Imports with more than this many pages get a warning after being saved.
         */
        const val LARGE_PDF_PAGE_WARNING_THRESHOLD = 300
    }
}
