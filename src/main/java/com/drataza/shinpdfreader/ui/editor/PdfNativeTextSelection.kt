/*
 * Pairs a detected text block with the index of its page.
 */
package com.drataza.shinpdfreader.ui.editor

import com.drataza.shinpdfreader.core.pdf.PdfTextBlock

data class PdfNativeTextSelection(
    val pageIndex: Int,
    val block: PdfTextBlock,
)
