/*
 * Data class locating one element by page index, PdfDraftElementType and index; equality compares
 * all three.
 */
package com.drataza.shinpdfreader.ui.editor

data class PdfDraftSelection(val pageIndex: Int, val type: PdfDraftElementType, val index: Int)
