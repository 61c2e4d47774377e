/*
 * Carries one OCR search hit, whose page index is never null.
 */
package com.drataza.shinpdfreader.domain.model

data class OcrSearchResult(
    val documentId: String,
    val documentTitle: String,
    val pageIndex: Int,
    val snippet: String
)
