/*
 * Describes one page: its source page index, image URI or blank flag, plus rotation and lists of
 * text, watermark, image and annotation overlays.
 */
package com.drataza.shinpdfreader.core.pdf

/**
 * Every field has a default, so callers pass only what differs.
 */
data class PdfEditPageSpec(
    val sourcePageIndex: Int? = null,
    val imagePageUri: String? = null,
    val isBlank: Boolean = false,
    val rotationDegrees: Int = 0,
    val textOverlays: List<PdfEditTextOverlaySpec> = emptyList(),
    val watermarks: List<PdfEditTextOverlaySpec> = emptyList(),
    val imageOverlays: List<PdfEditImageOverlaySpec> = emptyList(),
    val annotations: List<PdfEditAnnotationSpec> = emptyList()
)
