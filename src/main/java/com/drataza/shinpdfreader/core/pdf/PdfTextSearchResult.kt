/*
 * One search hit: its page, counters starting at 1, and snippet offsets of the match.
 */
package com.drataza.shinpdfreader.core.pdf

data class PdfTextSearchResult(
    val pageIndex: Int,
    val occurrenceIndex: Int,
    val pageOccurrenceIndex: Int,
    val snippet: String,
    val matchStart: Int,
    val matchLength: Int
)
