/*
 * Pairs an annotation type with a PdfPageAnchor and an optional text string.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfEditAnnotationSpec(
    val type: PdfEditAnnotationType,
    val anchor: PdfPageAnchor,
    val text: String = ""
)
