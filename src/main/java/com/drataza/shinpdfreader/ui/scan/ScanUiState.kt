package com.drataza.shinpdfreader.ui.scan

import android.graphics.PointF
import android.net.Uri

/**
 * Scan screen state: the pages captured so far, the capture under review, the crop quad and the
 * progress and dialog flags. Defaults describe the camera with nothing captured.
 */
data class ScanUiState(
    val pendingImages: List<CapturedScanImage> = emptyList(),
    val capturedPreviewUri: Uri? = null,
    val capturedPreviewPath: String? = null,
    val editingMode: ScanEditingMode = ScanEditingMode.CAMERA,
    val cropQuad: NormalizedCropQuad = NormalizedCropQuad.defaultA4(),
    val isProcessing: Boolean = false,
    val isGeneratingPdf: Boolean = false,
    val showQualityDialog: Boolean = false,
    val showLargeScanConfirm: Boolean = false,
    val isPdfCompleted: Boolean = false,
    val errorMessage: String? = null
)

/** The camera, the review of one capture, or the crop of that capture. */
enum class ScanEditingMode { CAMERA, PREVIEW, CROP }

/** A confirmed capture: its uri and the file that holds it. */
data class CapturedScanImage(val uri: Uri, val filePath: String)

/**
 * Four crop corners in 0..1 units of the image, from its top-left corner.
 */
data class NormalizedCropQuad(
    val topLeft: PointF,
    val topRight: PointF,
    val bottomRight: PointF,
    val bottomLeft: PointF
) {
    /** Corners in the order cropPerspectiveImage expects: top-left, top-right, bottom-right, bottom-left. */
    fun toPointFList(): List<PointF> = listOf(topLeft, topRight, bottomRight, bottomLeft)

    companion object {
        // Each corner sits 0.08 in from its two nearest edges, so the default quad spans 0.08 to
        // 0.92 on both axes: 84% of the width and 84% of the height.
        private const val INSET = 0.08f

        /** A rectangle just inside the image's edges, where a photographed page usually lies. */
        fun defaultA4(): NormalizedCropQuad = NormalizedCropQuad(
            PointF(INSET, INSET),
            PointF(1f - INSET, INSET),
            PointF(1f - INSET, 1f - INSET),
            PointF(INSET, 1f - INSET)
        )
    }
}
