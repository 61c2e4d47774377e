/*
 * Holds a rectangle as four Float edges: left, top, right and bottom.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfEditRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
