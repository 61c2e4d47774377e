package com.drataza.shinpdfreader.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.ExternalFileImportService
import com.drataza.shinpdfreader.core.file.FileNameResolver
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val externalFileImportService: ExternalFileImportService,
    private val fileNameResolver: FileNameResolver
) : ViewModel() {

    private companion object

    private val _uiState = MutableStateFlow(HomeUiState())

    fun importExternalPdf(uri: Uri) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isImporting = true,
                    errorMessage = null
                )
            }

            // The display name is resolved inside runCatching so a failure there is reported like
            // a failed copy rather than escaping the coroutine.
            runCatching {
                val displayName = fileNameResolver.getDisplayName(uri)

                externalFileImportService.copyPdfToFiles(
                    documentUri = uri,
                    displayName = displayName
                )
            }.onSuccess { importedUri ->
                _uiState.update {
                    it.copy(isImporting = false)
                }

                // The busy flag is cleared before handing the copied file on, so the next step
                // starts from a non-importing state.
                importPdf(importedUri)
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure

                // A cancellation is not shown as an error; only other failures clear the flag and
                // set the receive-failed message.
                _uiState.update {
                    it.copy(
                        isImporting = false,
                        errorMessage = homeText(R.string.home_error_receive_pdf_failed)
                    )
                }
            }
        }
    }

    fun handleImagesSelected(imageUris: List<Uri>) {
        // An empty selection leaves any pending list untouched instead of replacing it with
        // nothing.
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
        // The list is read before being cleared, so the creation step still receives the selected
        // images.
        val imageUris = _uiState.value.pendingImagePdfUris

        _uiState.update {
            it.copy(pendingImagePdfUris = emptyList())
        }

        createPdfFromImages(
            imageUris = imageUris,
            quality = quality
        )
    }

}
