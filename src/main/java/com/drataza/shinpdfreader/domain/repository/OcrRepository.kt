/*
 * Storage contract for per-page OCR results: saving and reading single pages or a whole document,
 * a live text search, per-document deletion, and document-level OCR status.
 */
package com.drataza.shinpdfreader.domain.repository

import com.drataza.shinpdfreader.domain.model.OcrSearchResult
import com.drataza.shinpdfreader.domain.model.PageOcr
import kotlinx.coroutines.flow.Flow

interface OcrRepository {
    suspend fun savePageOcr(pageOcr: PageOcr)
    suspend fun getPageOcr(documentId: String, pageIndex: Int): PageOcr?
    suspend fun getDocumentOcrPages(documentId: String): List<PageOcr>
    fun searchOcr(query: String): Flow<List<OcrSearchResult>>
    suspend fun deleteDocumentOcr(documentId: String)
    /**
     * Sets status and progress together; the next method changes only the status.
     */
    suspend fun updateDocumentOcrState(documentId: String, status: String, progress: Int)
    suspend fun updateDocumentOcrStatus(documentId: String, status: String)
}
