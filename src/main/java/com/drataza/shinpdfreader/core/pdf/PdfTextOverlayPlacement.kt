/*
 * Lists three placements, top, center and bottom, with no logic attached.
 */
package com.drataza.shinpdfreader.core.pdf

enum class PdfTextOverlayPlacement {
    TOP,
    CENTER,
    BOTTOM
}
