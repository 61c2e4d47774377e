/*
 * Carries one document search hit; its page index may be null, and source is free text.
 */
package com.drataza.shinpdfreader.domain.model

data class DocumentSearchResult(
    val documentId: String,
    val documentTitle: String,
    val pageIndex: Int?,
    val snippet: String,
    val source: String
)
