/*
 * Pairs a page index with the text read from that page.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfPageText(
    val pageIndex: Int,
    val text: String
)
