/*
 * Links an image, given by URI string, to a PdfPageAnchor for overlaying.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfEditImageOverlaySpec(
    val imageUri: String,
    val anchor: PdfPageAnchor
)
