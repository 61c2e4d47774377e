/*
 * Pairs a Document with a file path string, holding no logic.
 */
package com.drataza.shinpdfreader.core.pdf

import com.drataza.shinpdfreader.domain.model.Document

data class SearchablePdfResult(
    val document: Document,
    val filePath: String
)
