/*
 * One glyph's text and box; PdfTextService fills edges as 0..1 page fractions.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfTextChar(
    val pageIndex: Int,
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
