package com.drataza.shinpdfreader.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.sync.DocumentExportPackageService
import com.drataza.shinpdfreader.core.sync.ExportPackageProgress
import com.drataza.shinpdfreader.domain.model.Document
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class HomeViewModel(
    private val exportService: ExportService,
    private val documentExportPackageService: DocumentExportPackageService
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())

    // Incremented for every new package export request.
    private var exportRequestId = 0L

    // Running package export or share job; a new one cancels the previous one.
    private var packageJob: Job? = null

    fun exportPendingText(uri: Uri) {
        // Write the pending text export to the given URI.
        val request = _uiState.value.pendingTextExport ?: return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    message = null
                )
            }
            runCatching {
                exportService.writeTextToUri(
                    uri,
                    request.text
                )
            }
                .onSuccess {
                    // pendingTextExport is cleared only on success. After a failure the same
                    // request can be written to another URI.
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            pendingTextExport = null,
                            message = homeText(R.string.home_export_success)
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            message = homeText(R.string.home_export_failed)
                        )
                    }
                }
        }
    }

    fun requestExportPackage(document: Document) {
        requestExportPackageForIds(
            documentIds = listOf(document.id),
            title = document.title
        )
    }

    // Export the current selection in the order it is stored in Home state.
    fun requestExportSelectedPackage() {
        // The order is whatever selectedDocumentIds iterates in. That order becomes the order of
        // ids passed to the package service.
        val documentIds = _uiState.value.selectedDocumentIds.toList()
        requestExportPackageForIds(documentIds = documentIds, title = null)
    }

    fun requestExportAllPackage() {
        // Export every document currently in Home state.
        val documentIds = _uiState.value.documents.map { it.id }
        requestExportPackageForIds(documentIds = documentIds, title = null)
    }

    private fun requestExportPackageForIds(documentIds: List<String>, title: String?) {
        // Store a package request with a default file name; writing happens in exportPendingPackage.
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(message = homeText(R.string.home_error_select_document)) }
            return
        }
        // The id makes each request distinct. Two requests for the same documents and name would
        // otherwise be equal, and the state flow would not emit the second one. For example,
        // exporting one document twice gives ids 1 and 2.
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
        // Only one package job runs at a time. Its progress callback writes packageExportCurrent,
        // so two jobs running together would interleave their counts in the shared state.
        packageJob?.cancel()
        packageJob = viewModelScope.launch {
            // The pending request is cleared as soon as writing starts, so a second call with
            // another URI returns early instead of writing the same package again.
            _uiState.update {
                it.copy(
                    pendingPackageExport = null,
                    isBusy = true,
                    currentOperationMessage = homeText(R.string.home_package_exporting),
                    packageExportCurrent = 0,
                    message = null
                )
            }
            runCatching {
                documentExportPackageService.writePackageToUri(
                    request.documentIds,
                    uri,
                    request.fileName,
                    { progress: ExportPackageProgress ->
                        _uiState.update { it.copy(packageExportCurrent = progress.current) }
                    }
                )
            }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            currentOperationMessage = null,
                            packageExportCurrent = 0,
                            message = homeText(R.string.home_package_export_success)
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            currentOperationMessage = null,
                            packageExportCurrent = 0,
                            message = homeText(R.string.home_error_export_package_failed)
                        )
                    }
                }
        }
    }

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

    private fun sharePackageForIds(documentIds: List<String>, title: String?) {
        // Create a temporary package, then hand off a share intent.
        if (documentIds.isEmpty()) {
            _uiState.update { it.copy(message = homeText(R.string.home_error_select_document)) }
            return
        }
        // Export and share share one job slot. Starting a share cancels a running package export,
        // and starting an export cancels a running share.
        packageJob?.cancel()
        packageJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    currentOperationMessage = homeText(R.string.home_package_share_preparing),
                    packageExportCurrent = 0,
                    message = null
                )
            }
            runCatching {
                val result = documentExportPackageService.createTemporaryPackage(
                    documentIds,
                    documentExportPackageService.defaultPackageName(
                        title,
                        documentIds.size
                    ),
                    { progress: ExportPackageProgress ->
                        _uiState.update { it.copy(packageExportCurrent = progress.current) }
                    }
                )
                // The intent is built only after the temporary package has been created. A failure
                // in either step ends in the share-failed message.
                documentExportPackageService.createSharePackageIntent(result)
            }
                .onSuccess { intent ->
                    _uiState.update { current ->
                        current.copy(
                                isBusy = false,
                                currentOperationMessage = null,
                                packageExportCurrent = 0,
                                pendingSharePackageIntent = intent
                            )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) return@onFailure
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            currentOperationMessage = null,
                            packageExportCurrent = 0,
                            message = homeText(R.string.home_error_share_package_failed)
                        )
                    }
                }
        }
    }

}
