/*
 * Bundles a Document with a file path string and a message string.
 */
package com.drataza.shinpdfreader.core.pdf

import com.drataza.shinpdfreader.domain.model.Document

data class PdfEditResult(
    val document: Document,
    val filePath: String,
    val message: String
)
