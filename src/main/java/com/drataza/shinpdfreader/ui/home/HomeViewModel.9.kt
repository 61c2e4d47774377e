package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.sync.ExportPackageProgress
import com.drataza.shinpdfreader.core.sync.WebDavSyncProgress
import com.drataza.shinpdfreader.core.sync.WebDavSyncService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.GetDocumentOcrPagesUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class HomeViewModel(
    private val getDocumentOcrPagesUseCase: GetDocumentOcrPagesUseCase,
    private val exportService: ExportService,
    private val webDavSyncService: WebDavSyncService
) : ViewModel() {

    private var packageJob: Job? = null
    private var webDavJob: Job? = null
    internal val _uiState: MutableStateFlow<HomeUiState> = MutableStateFlow(HomeUiState())

    /**
     * Declared with no members, so nothing in this class reads a constant from it.
     */
    private companion object

    fun uploadPackageToWebDav(document: Document) {
        uploadWebDavForIds(listOf(document.id), force = false)
    }

    fun uploadSelectedToWebDav() {
        // Snapshot of the selection at call time; later selection changes do not alter this
        // upload.
        uploadWebDavForIds(_uiState.value.selectedDocumentIds.toList(), force = false)
    }

    fun uploadAllToWebDav() {
        val allIds = _uiState.value.documents.map { it.id }
        uploadWebDavForIds(allIds, force = false)
    }

    /**
     * An empty id list never starts a job; it only sets a message asking the user to pick a
     * document.
     */
    private fun uploadWebDavForIds(documentIds: List<String>, force: Boolean) {
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(messageForUser = homeText(R.string.home_error_select_document)) }
            return
        }

        // Starting a new upload cancels any upload still running, so only one WebDAV job reports
        // progress into the state at a time.
        webDavJob?.cancel()
        webDavJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isWorking = true,
                    webDavProgressText = homeText(R.string.home_webdav_uploading),
                    webDavProgress = 0,
                    messageForUser = null
                )
            }
            // runCatching also catches the cancellation thrown when the job is stopped, which is
            // why the failure branch checks for it first.
            runCatching {
                webDavSyncService.uploadDocuments(
                    documentIds = documentIds,
                    force = force,
                    progressListener = ::updateWebDavProgress
                )
            }.onSuccess { result ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        webDavProgressText = null,
                        webDavProgress = 0,
                        messageForUser = homeText(R.string.home_webdav_upload_done, result.uploaded, result.skipped)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        webDavProgressText = null,
                        webDavProgress = 0,
                        messageForUser = homeText(R.string.home_error_webdav_upload_failed)
                    )
                }
            }
        }
    }

    /**
     * Cancels both jobs and clears every progress field and any pending package export in one
     * update, so the screen leaves the working state even if a job never reaches its own cleanup.
     */
    fun cancelExportOrSync() {
        packageJob?.cancel()
        webDavJob?.cancel()
        _uiState.update {
            it.copy(
                isWorking = false,
                pendingPackageExport = null,
                packageProgressText = null,
                packageProgress = 0,
                webDavProgressText = null,
                webDavProgress = 0,
                messageForUser = homeText(R.string.home_operation_cancelled)
            )
        }
    }

    private fun updatePackageProgress(progress: ExportPackageProgress) {
        // Shown step stays within 1..total, with total taken as at least 1
        val current = progress.current.coerceAtLeast(1).coerceAtMost(progress.total.coerceAtLeast(1))
        _uiState.update {
            it.copy(
                packageProgressText = homeText(R.string.home_package_progress, current, progress.total),
                packageProgress = progress.percent
            )
        }
    }

    private fun updateWebDavProgress(progress: WebDavSyncProgress) {
        // Shown step stays within 1..total, with total taken as at least 1
        val current = progress.current.coerceAtLeast(1).coerceAtMost(progress.total.coerceAtLeast(1))
        _uiState.update {
            it.copy(
                webDavProgressText = homeText(R.string.home_webdav_progress, current, progress.total),
                webDavProgress = progress.percent
            )
        }
    }

    fun cancelPendingTextExport() {
        _uiState.update {
            it.copy(
                pendingTextExport = null
            )
        }
    }

    fun shareDocumentOcrText(document: Document) {
        viewModelScope.launch {
            // Clears any earlier message so a stale one is not shown while the OCR text is built.
            _uiState.update {
                it.copy(
                    isWorking = true,
                    messageForUser = null
                )
            }
            runCatching {
                val pages = getDocumentOcrPagesUseCase(document.id)
                val text = exportService.buildDocumentOcrText(document.title, pages)
                // The share title is the document title with " OCR" appended.
                exportService.createShareTextIntent(text, "${document.title} OCR")
            }.onSuccess { intent ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        pendingShareIntent = intent
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        messageForUser = homeText(R.string.home_error_share_ocr_full_failed)
                    )
                }
            }
        }
    }

    /**
     * Unlike the OCR share, this never sets isWorking, so no working indicator is shown while the
     * intent is created.
     */
    fun sharePdf(document: Document) {
        viewModelScope.launch {
            runCatching {
                exportService.createSharePdfIntent(document)
            }.onSuccess { intent ->
                _uiState.update { it.copy(pendingShareIntent = intent) }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(messageForUser = homeText(R.string.home_error_share_pdf_failed))
                }
            }
        }
    }

}
