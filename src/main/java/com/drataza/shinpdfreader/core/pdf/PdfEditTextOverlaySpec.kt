/*
 * Describes one text overlay for a page: its text, anchor, optional background-erase region and
 * bold or italic styling, all off by default.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfEditTextOverlaySpec(
    val text: String,
    val anchor: PdfPageAnchor,
    val eraseBackground: Boolean = false,
    val eraseRegion: PdfEditRegion? = null,
    val isBold: Boolean = false,
    val isItalic: Boolean = false
)
