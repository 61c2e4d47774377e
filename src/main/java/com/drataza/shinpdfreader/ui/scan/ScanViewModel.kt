/*
 * Runs a document-scan flow in which each camera capture becomes a single preview image that can
 * be rotated, filtered or perspective-cropped and then confirmed into an ordered list of pending
 * images. The pending list is then turned into one PDF and saved as a Document. All state sits in
 * one immutable ScanUiState inside a MutableStateFlow: each method reads the current value, checks
 * guards such as isProcessing and isGeneratingPdf, and publishes a copy. The view model deletes
 * the temporary image files when a capture is retaken, removed or ignored, after a PDF is saved,
 * and when it is cleared. PDF creation takes two calls: the first opens a dialog, and the dialog's
 * confirm method calls back with force = true.
 */
package com.drataza.shinpdfreader.ui.scan

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.common.toUserMessage
import com.drataza.shinpdfreader.core.file.ImageProcessingService
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.pdf.PdfCreationService
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.AddDocumentUseCase
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScanViewModel(
    private val pdfCreationService: PdfCreationService,
    private val imageProcessingService: ImageProcessingService,
    private val pdfService: PdfService,
    private val thumbnailCache: ThumbnailCache,
    private val addDocumentUseCase: AddDocumentUseCase
) : ViewModel() {

    /**
     * Each change goes through update with copy, so a write from a launched coroutine and a write
     * from a UI call each change only the fields they name.
     */
    private val _uiState = MutableStateFlow(ScanUiState())
    val uiState: StateFlow<ScanUiState> = _uiState.asStateFlow()

    /**
     * While a PDF is being built or an edit is running, the new capture is dropped and its file
     * deleted, so the running job's inputs stay as they are. Otherwise the old preview file is
     * deleted first, so at most one preview file exists.
     */
    fun startPreviewImage(uri: Uri, file: File) {
        val currentState = _uiState.value
        if (currentState.isGeneratingPdf || currentState.isProcessing) {
            file.delete()
            return
        }

        currentState.capturedPreviewPath?.let { oldPath ->
            File(oldPath).delete()
        }

        _uiState.update {
            it.copy(
                capturedPreviewUri = uri,
                capturedPreviewPath = file.absolutePath,
                editingMode = ScanEditingMode.PREVIEW,
                cropQuad = NormalizedCropQuad.defaultA4(),
                errorMessage = null
            )
        }
    }

    /**
     * Ownership of the preview file passes to the pending list, so the path is cleared here
     * without deleting the file.
     */
    fun confirmPreviewImage() {
        val state = _uiState.value
        // A rotate, filter or crop still running replaces this preview file and deletes it.
        if (state.isProcessing) return
        val previewUri = state.capturedPreviewUri
        val previewPath = state.capturedPreviewPath

        if (previewUri == null || previewPath == null) {
            _uiState.update { it.copy(errorMessage = "没有可使用的预览图片") }
            return
        }

        _uiState.update {
            it.copy(
                pendingImages = it.pendingImages + CapturedScanImage(previewUri, previewPath),
                capturedPreviewUri = null,
                capturedPreviewPath = null,
                editingMode = ScanEditingMode.CAMERA,
                cropQuad = NormalizedCropQuad.defaultA4(),
                errorMessage = null
            )
        }
    }

    /**
     * deletePreviewFile reads the path from the current state, so it has to run before the update
     * below clears that path.
     */
    fun retakePreviewImage() {
        deletePreviewFile()

        _uiState.update {
            it.copy(
                capturedPreviewUri = null,
                capturedPreviewPath = null,
                editingMode = ScanEditingMode.CAMERA,
                cropQuad = NormalizedCropQuad.defaultA4(),
                errorMessage = null
            )
        }
    }

    /**
     * Only the newest page can be removed; on an empty list this does nothing.
     */
    fun deleteLastImage() {
        val images = _uiState.value.pendingImages
        val lastImage = images.lastOrNull() ?: return
        // A PDF being generated still reads the file.
        if (_uiState.value.isGeneratingPdf) return

        File(lastImage.filePath).delete()

        _uiState.update {
            it.copy(
                pendingImages = it.pendingImages.dropLast(1)
            )
        }
    }

    /**
     * toIndex counts positions in the list after the item is removed. For example, with [A, B, C],
     * move(0, 2) gives [B, C] after removeAt, then add(2, A) gives [B, C, A]. Out-of-range or
     * equal indices are ignored.
     */
    fun movePendingImage(fromIndex: Int, toIndex: Int) {
        val images = _uiState.value.pendingImages
        if (fromIndex !in images.indices || toIndex !in images.indices || fromIndex == toIndex) {
            return
        }

        val newList = images.toMutableList()
        val item = newList.removeAt(fromIndex)
        newList.add(toIndex, item)

        _uiState.update {
            it.copy(pendingImages = newList)
        }
    }

    /**
     * Cropping needs a preview and no running edit. Each entry into crop mode starts again from
     * the default quad.
     */
    fun startCropMode() {
        val state = _uiState.value
        if (state.capturedPreviewUri == null || state.isProcessing) return

        _uiState.update {
            it.copy(
                editingMode = ScanEditingMode.CROP,
                cropQuad = NormalizedCropQuad.defaultA4()
            )
        }
    }

    fun cancelCropMode() {
        if (_uiState.value.editingMode == ScanEditingMode.CROP) {
            _uiState.update { it.copy(editingMode = ScanEditingMode.PREVIEW) }
        }
    }

    /**
     * Quad updates that arrive outside crop mode are dropped, so a late drag event cannot change
     * the quad used by the next crop.
     */
    fun updateCropQuad(cropQuad: NormalizedCropQuad) {
        if (_uiState.value.editingMode == ScanEditingMode.CROP) {
            _uiState.update { it.copy(cropQuad = cropQuad) }
        }
    }

    /**
     * The rotate, grayscale, black-and-white and crop actions all go through processPreviewImage,
     * so they share its guards and the way it replaces the preview.
     */
    fun rotatePreviewImage() {
        processPreviewImage { uri ->
            imageProcessingService.rotateImage(uri, 90)
        }
    }

    fun applyGrayscaleToPreview() {
        processPreviewImage { uri ->
            imageProcessingService.applyGrayscale(uri)
        }
    }

    fun applyBlackWhiteToPreview() {
        processPreviewImage { uri ->
            imageProcessingService.applyBlackWhite(uri)
        }
    }

    fun applyCropToPreview() {
        // The quad is read before the coroutine starts, so later quad updates do not change a crop
        // that is already running.
        val cropQuad = _uiState.value.cropQuad.toPointFList()
        processPreviewImage { uri ->
            imageProcessingService.cropPerspectiveImage(
                uri = uri,
                normalizedCorners = cropQuad
            )
        }
    }

    /**
     * The guards run in order: an unconfirmed preview comes first, then an empty list, then a
     * running job. Only the first two set an error message; a busy state returns with no message.
     */
    fun createPdfFromCapturedImages(
        force: Boolean = false,
        quality: PdfImageQuality = PdfImageQuality.BALANCED
    ) {
        val currentState = _uiState.value
        val images = currentState.pendingImages

        if (currentState.capturedPreviewUri != null) {
            _uiState.update { it.copy(errorMessage = "请先使用或重拍当前图片") }
            return
        }

        if (images.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "请先拍照") }
            return
        }

        if (currentState.isGeneratingPdf || currentState.isProcessing) return

        // Without force the call only opens the quality dialog, or for many images the
        // confirmation first. confirmPdfQuality and confirmLargeScanPdf call back in with
        // force = true to start the actual generation.
        if (!force) {
            // The threshold decides which dialog opens. With 50 images the quality dialog opens;
            // with 51 the large-scan confirmation opens instead.
            if (images.size > LARGE_SCAN_CONFIRM_THRESHOLD) {
                _uiState.update { it.copy(showLargeScanConfirm = true) }
            } else {
                _uiState.update { it.copy(showQualityDialog = true) }
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isGeneratingPdf = true,
                    showQualityDialog = false,
                    showLargeScanConfirm = false,
                    errorMessage = null
                )
            }

            // A failure at any step leaves pendingImages and their files in place, so the user can
            // try again.
            runCatching {
                val result = pdfCreationService.createPdfFromImages(
                    imageUris = images.map { it.uri },
                    quality = quality
                )
                // The same id names both the cached thumbnail and the Document.
                val id = UUID.randomUUID().toString()
                // A thumbnail failure is caught here and gives a null path, so the document is
                // still added. The bitmap is recycled in finally even when saving fails.
                val thumbnailPath = runCatching {
                    val bitmap = pdfService.renderPage(result.uri, 0, 360)
                    try {
                        thumbnailCache.saveThumbnail(id, bitmap)
                    } finally {
                        bitmap.recycle()
                    }
                }.getOrNull()
                addDocumentUseCase(
                    Document(
                        id = id,
                        title = result.title,
                        uri = result.uri.toString(),
                        pageCount = result.pageCount,
                        lastReadPage = 0,
                        importedAt = System.currentTimeMillis(),
                        lastOpenedAt = null,
                        thumbnailPath = thumbnailPath,
                        ocrStatus = "NONE"
                    )
                )
                // images is the list captured before launch, and its files are deleted only after
                // the document has been added.
                images.forEach { image -> File(image.filePath).delete() }
            }.onSuccess {
                _uiState.update {
                    it.copy(
                        pendingImages = emptyList(),
                        isGeneratingPdf = false,
                        isPdfCompleted = true
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                // The message shown comes from error.toUserMessage, with the given text as its
                // fallback.
                _uiState.update {
                    it.copy(
                        isGeneratingPdf = false,
                        errorMessage = error.toUserMessage("扫描生成 PDF 失败")
                    )
                }
            }
        }
    }

    /**
     * This passes no quality, so scans over the threshold use BALANCED and skip the quality
     * dialog.
     */
    fun confirmLargeScanPdf() {
        createPdfFromCapturedImages(force = true)
    }

    fun cancelLargeScanPdf() {
        _uiState.update { it.copy(showLargeScanConfirm = false) }
    }

    fun confirmPdfQuality(quality: PdfImageQuality) {
        createPdfFromCapturedImages(force = true, quality = quality)
    }

    fun cancelPdfQuality() {
        _uiState.update { it.copy(showQualityDialog = false) }
    }

    /**
     * This is the shared runner for edits to the preview. It needs a preview and no running job,
     * then swaps the preview to the operation's output and returns to PREVIEW mode with a reset
     * quad.
     */
    private fun processPreviewImage(
        operation: suspend (Uri) -> com.drataza.shinpdfreader.core.file.ProcessedImageResult
    ) {
        val state = _uiState.value
        val previewUri = state.capturedPreviewUri ?: return
        if (state.isProcessing || state.isGeneratingPdf) return

        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true, errorMessage = null) }

            try {
                val result = operation(previewUri)
                _uiState.update {
                    it.copy(
                        capturedPreviewUri = result.uri,
                        capturedPreviewPath = result.filePath,
                        editingMode = ScanEditingMode.PREVIEW,
                        cropQuad = NormalizedCropQuad.defaultA4(),
                        isProcessing = false
                    )
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown so that viewModelScope cancellation still ends the
                // coroutine. Any other error keeps the current preview and shows a message.
                if (error is CancellationException) throw error

                _uiState.update {
                    it.copy(
                        isProcessing = false,
                        errorMessage = error.toUserMessage("图片处理失败")
                    )
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun showError(message: String) {
        _uiState.update { it.copy(errorMessage = message) }
    }

    /**
     * isPdfCompleted stays true until this is called, so the UI has to call it once it has reacted
     * to the completed PDF.
     */
    fun markCompletedHandled() {
        _uiState.update { it.copy(isPdfCompleted = false) }
    }

    /**
     * Pending images and the preview file are deleted here, because no other code removes them
     * after the screen is gone.
     */
    override fun onCleared() {
        _uiState.value.pendingImages.forEach { image ->
            File(image.filePath).delete()
        }
        deletePreviewFile()
        super.onCleared()
    }

    private fun deletePreviewFile() {
        _uiState.value.capturedPreviewPath?.let { previewPath ->
            File(previewPath).delete()
        }
    }

    /**
     * Builds the view model from the services held in AppContainer. Any class that ScanViewModel
     * cannot be assigned to fails the require check.
     */
    class Factory(private val appContainer: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(ScanViewModel::class.java)) {
                "Unknown ViewModel class: ${modelClass.name}"
            }
            return ScanViewModel(
                appContainer.pdfCreationService,
                appContainer.imageProcessingService,
                appContainer.pdfService,
                appContainer.thumbnailCache,
                appContainer.addDocumentUseCase
            ) as T
        }
    }

    private companion object {
        /**
         * The check is a strict greater-than, so a scan of exactly 50 images still goes straight
         * to the quality dialog.
         */
        const val LARGE_SCAN_CONFIRM_THRESHOLD = 50
    }
}
