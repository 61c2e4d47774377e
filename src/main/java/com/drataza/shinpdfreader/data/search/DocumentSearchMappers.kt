/*
 * Maps search rows to domain results, shortening long snippets around the query match.
 */
package com.drataza.shinpdfreader.data.search

import com.drataza.shinpdfreader.domain.model.DocumentSearchResult

/**
 * Text of this length or shorter is returned whole.
 */
private const val MAX_SNIPPET_LENGTH = 140

/**
 * Characters kept on each side of the match.
 */
private const val SNIPPET_SIDE_LENGTH = 48

fun DocumentSearchResultRow.toDomain(query: String): DocumentSearchResult =
    DocumentSearchResult(
        documentId = documentId,
        documentTitle = documentTitle,
        pageIndex = pageIndex,
        snippet = snippet.toSearchSnippet(query),
        source = source
    )

// Cuts long text down to a window around the first case-insensitive match of the query.
private fun String.toSearchSnippet(query: String): String {
    val normalizedQuery = query.trim()
    if (length <= MAX_SNIPPET_LENGTH || normalizedQuery.isBlank()) return this
    val matchIndex = indexOf(normalizedQuery, ignoreCase = true).takeIf { it >= 0 } ?: 0
    val start = (matchIndex - SNIPPET_SIDE_LENGTH).coerceAtLeast(0)
    // Example: 300-character text, query "abc" at index 100. This gives start 52 and end 151, so
    // the result is "..." plus the middle plus "...". If there is no match, start is 0 and end is
    // 51.
    val end = (matchIndex + normalizedQuery.length + SNIPPET_SIDE_LENGTH).coerceAtMost(length)
    val prefix = if (start > 0) "..." else ""
    val suffix = if (end < length) "..." else ""
    return prefix + substring(start, end) + suffix
}
