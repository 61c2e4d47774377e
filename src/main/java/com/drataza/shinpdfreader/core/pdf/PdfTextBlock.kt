/*
 * Describes one run of text on a page: its bounding edges, bold and italic flags, and optional
 * per-line rectangles and per-character entries, both empty by default.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfTextBlock(
    val pageIndex: Int,
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val isBold: Boolean = false,
    val isItalic: Boolean = false,
    val lineRects: List<PdfTextLineRect> = emptyList(),
    val chars: List<PdfTextChar> = emptyList()
)
