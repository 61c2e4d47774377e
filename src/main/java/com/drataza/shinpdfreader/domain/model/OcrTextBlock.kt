/*
 * Holds one piece of recognized text on a page with its bounding box edges.
 */
package com.drataza.shinpdfreader.domain.model

data class OcrTextBlock(
    val id: String,
    val documentId: String,
    val pageIndex: Int,
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
