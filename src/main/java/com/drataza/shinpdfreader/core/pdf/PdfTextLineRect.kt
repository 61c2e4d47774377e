/*
 * One line's box; PdfTextService stores edges as 0..1 page fractions.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfTextLineRect(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
