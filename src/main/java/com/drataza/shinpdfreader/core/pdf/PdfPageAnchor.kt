package com.drataza.shinpdfreader.core.pdf

/**
 * A point on a page in normalized 0..1 units, from the page's top-left corner.
 */
data class PdfPageAnchor(
    val x: Float,
    val y: Float
)
