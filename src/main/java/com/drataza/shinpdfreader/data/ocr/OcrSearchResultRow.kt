/*
 * Holds one OCR search hit: a document, its title, page index and recognized text.
 */
package com.drataza.shinpdfreader.data.ocr

data class OcrSearchResultRow(
    val documentId: String,
    val documentTitle: String,
    val pageIndex: Int,
    val fullText: String
)
