/*
 * Lists the four annotation kinds that PdfEditAnnotationSpec.type can hold.
 */
package com.drataza.shinpdfreader.core.pdf

enum class PdfEditAnnotationType {
    HIGHLIGHT,
    UNDERLINE,
    STRIKEOUT,
    NOTE
}
