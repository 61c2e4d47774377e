/*
 * Immutable record of one document page's recognized text, its blocks and timestamps.
 */
package com.drataza.shinpdfreader.domain.model

data class PageOcr(
    val id: String,
    val documentId: String,
    val pageIndex: Int,
    val fullText: String,
    val createdAt: Long,
    val updatedAt: Long,
    val blocks: List<OcrTextBlock>
)
