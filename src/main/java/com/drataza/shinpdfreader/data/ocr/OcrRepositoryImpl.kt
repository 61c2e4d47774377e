/*
 * Reads and writes per-page OCR results through OcrDao and updates a document's OCR status and
 * progress through DocumentDao. Each suspend call switches to Dispatchers.IO, and searchOcr runs
 * its upstream on IO through flowOn. Stored pages come back as domain models with their blocks
 * attached.
 */
package com.drataza.shinpdfreader.data.ocr

import com.drataza.shinpdfreader.data.document.DocumentDao
import com.drataza.shinpdfreader.domain.model.OcrSearchResult
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.domain.repository.OcrRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class OcrRepositoryImpl(
    private val ocrDao: OcrDao,
    private val documentDao: DocumentDao
) : OcrRepository {

    override suspend fun getPageOcr(documentId: String, pageIndex: Int): PageOcr? =
        withContext(Dispatchers.IO) {
            // Returns null when no page row exists, so blocks are only queried for a page that is
            // present.
            val page = ocrDao.getPageOcr(documentId, pageIndex) ?: return@withContext null
            page.toDomain(ocrDao.getBlocks(documentId, pageIndex))
        }

    override suspend fun getDocumentOcrPages(documentId: String): List<PageOcr> =
        withContext(Dispatchers.IO) {
            // Loads every block of the document in one query and groups them by page index, so a
            // page with no blocks gets an empty list.
            val blocksByPage = ocrDao.getDocumentBlocks(documentId).groupBy { it.pageIndex }
            ocrDao.getDocumentOcrPages(documentId).map { page ->
                page.toDomain(blocksByPage[page.pageIndex].orEmpty())
            }
        }

    override suspend fun savePageOcr(pageOcr: PageOcr) = withContext(Dispatchers.IO) {
        ocrDao.replacePageOcr(
            pageOcr.toEntity(),
            pageOcr.blocks.map { it.toEntity() }
        )
    }

    /**
     * Each row is mapped together with the query string.
     */
    override fun searchOcr(query: String): Flow<List<OcrSearchResult>> =
        ocrDao.searchOcr(query).map { rows -> rows.map { it.toDomain(query) } }.flowOn(Dispatchers.IO)

    override suspend fun updateDocumentOcrStatus(
        documentId: String,
        status: String
    ) = withContext(Dispatchers.IO) {
        documentDao.updateOcrStatus(documentId, status)
    }

    override suspend fun updateDocumentOcrState(
        documentId: String,
        status: String,
        progress: Int
    ) = withContext(Dispatchers.IO) {
        // Progress is clamped before storage, so 130 becomes 100 and -5 becomes 0.
        documentDao.updateOcrState(documentId, status, progress.coerceIn(0, 100))
    }

    override suspend fun deleteDocumentOcr(documentId: String) = withContext(Dispatchers.IO) {
        ocrDao.deleteDocumentOcr(documentId)
    }
}
