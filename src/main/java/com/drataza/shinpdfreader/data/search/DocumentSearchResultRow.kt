/*
 * Flat row produced by the search DAO query; the page index is null for title and tag hits.
 */
package com.drataza.shinpdfreader.data.search

data class DocumentSearchResultRow(
    val documentId: String,
    val documentTitle: String,
    val pageIndex: Int?,
    val snippet: String,
    val source: String
)
