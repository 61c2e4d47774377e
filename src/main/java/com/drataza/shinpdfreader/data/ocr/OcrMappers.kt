/*
 * Converts OCR data between Room entities and domain models field by field, and builds the short
 * text snippet shown for each search hit.
 */
package com.drataza.shinpdfreader.data.ocr

import com.drataza.shinpdfreader.domain.model.OcrSearchResult
import com.drataza.shinpdfreader.domain.model.OcrTextBlock
import com.drataza.shinpdfreader.domain.model.PageOcr

fun PageOcrEntity.toDomain(blocks: List<OcrBlockEntity>) = PageOcr(
    id = id,
    documentId = documentId,
    pageIndex = pageIndex,
    fullText = fullText,
    createdAt = createdAt,
    updatedAt = updatedAt,
    blocks = blocks.map { it.toDomain() }
)

fun PageOcr.toEntity() = PageOcrEntity(
    id = id,
    documentId = documentId,
    pageIndex = pageIndex,
    fullText = fullText,
    createdAt = createdAt,
    updatedAt = updatedAt
)

fun OcrBlockEntity.toDomain() = OcrTextBlock(
    id = id,
    documentId = documentId,
    pageIndex = pageIndex,
    text = text,
    left = left,
    top = top,
    right = right,
    bottom = bottom
)

fun OcrTextBlock.toEntity() = OcrBlockEntity(
    id = id,
    documentId = documentId,
    pageIndex = pageIndex,
    text = text,
    left = left,
    top = top,
    right = right,
    bottom = bottom
)

fun OcrSearchResultRow.toDomain(query: String) = OcrSearchResult(
    documentId = documentId,
    documentTitle = documentTitle,
    pageIndex = pageIndex,
    snippet = fullText.toSearchSnippet(query)
)

private const val SNIPPET_CONTEXT = 40
private const val SNIPPET_LENGTH = 120

/**
 * Flattens the page text to single-spaced text on one line, then cuts a window of at most
 * SNIPPET_LENGTH characters. The window starts SNIPPET_CONTEXT characters before the first
 * case-insensitive occurrence of the query, or at the start of the text when the query is not
 * found.
 */
private fun String.toSearchSnippet(query: String): String {
    val compactText = lines()
        .joinToString(separator = " ") { it.trim() }
        .replace(Regex("\\s+"), " ")
        .trim()
    // Text this short is returned whole, with no ellipses.
    if (compactText.length <= SNIPPET_LENGTH) return compactText

    // The raw query is searched literally, so FTS operators in it can make this return -1 even for
    // a matched row, and the snippet then starts at the beginning.
    val matchIndex = compactText.indexOf(query, ignoreCase = true)
    // For example, 300 characters with the match at 100 give start 60 and end 180, so both ends
    // get "..."; a match at 10 clamps start to 0, so only the suffix is added.
    val start = if (matchIndex >= 0) {
        (matchIndex - SNIPPET_CONTEXT).coerceAtLeast(0)
    } else {
        0
    }
    val end = (start + SNIPPET_LENGTH).coerceAtMost(compactText.length)
    val prefix = if (start > 0) "..." else ""
    val suffix = if (end < compactText.length) "..." else ""
    return prefix + compactText.substring(start, end) + suffix
}
