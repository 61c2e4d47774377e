/*
 * Runs OCR over every page of one stored document as a WorkManager job, which a caller builds with
 * request() and which reads the document ID from its input data. doWork clears the document's old
 * OCR rows, then sends each page through processPage, which renders, recognizes and stores it.
 * Page progress goes both to the document row via updateOcrState and to WorkManager via
 * setProgress, always clamped to 0..100. Each finished run leaves the row in COMPLETED, FAILED or
 * CANCELLED.
 */
package com.drataza.shinpdfreader.core.ocr

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.drataza.shinpdfreader.core.database.AppDatabase
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.data.document.DocumentDao
import com.drataza.shinpdfreader.data.document.DocumentEntity
import com.drataza.shinpdfreader.data.ocr.OcrBlockEntity
import com.drataza.shinpdfreader.data.ocr.OcrDao
import com.drataza.shinpdfreader.data.ocr.PageOcrEntity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * 批量 OCR 后台任务。
 *
 * 职责：
 * 1. 遍历文档每一页并渲染为位图。
 * 2. 调用 OCR 服务提取页面文本和位置。
 * 3. 将 OCR 结果写入数据库。
 * 4. 持续上报进度，并支持 WorkManager 取消任务。
 */
class BatchOcrWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * All dependencies are built when the worker is constructed, so each run gets its own
     * PdfService and OcrService, while the DAOs come from the database returned by
     * AppDatabase.getInstance.
     */
    private val database: AppDatabase = AppDatabase.getInstance(appContext)
    private val documentDao: DocumentDao = database.documentDao()
    private val ocrDao: OcrDao = database.ocrDao()
    private val pdfService: PdfService = PdfService(appContext)
    private val ocrService: OcrService = MlKitOcrService()

    override suspend fun doWork(): Result {
        val documentId = inputData.getString(KEY_DOCUMENT_ID).orEmpty()
        if (documentId.isBlank()) return Result.failure(errorData("缺少文档 ID"))
        // Holds the progress written if the run ends early; before the loop it is the document's
        // stored progress, after that the end of the last finished page.
        var lastProgress = 0

        try {
            val document = withContext(Dispatchers.IO) {
                documentDao.getDocument(documentId)
            } ?: return Result.failure(errorData("文档不存在"))

            lastProgress = document.ocrProgress.coerceIn(0, 100)
            updateOcrState(documentId, state = "PROCESSING", progress = 0)
            setProgress(progressData(documentId, 0))

            // Old page and block rows are deleted before any page is processed, so a rerun never
            // mixes old and new results.
            withContext(Dispatchers.IO) {
                ocrDao.deleteDocumentOcr(documentId)
            }

            val total = document.pageCount.coerceAtLeast(0)
            if (total == 0) {
                updateOcrState(documentId, state = "COMPLETED", progress = 100)
                setProgress(progressData(documentId, 100))
                return Result.success()
            }

            val uri = Uri.parse(document.uri)
            for (pageIndex in 0 until total) {
                stopIfCancelled()
                // A page's start share is capped at 99, so 100 is only written once the page is
                // done; with 3 pages, page index 1 starts at 33.
                val pageStartProgress = ((pageIndex * 100f) / total).toInt().coerceIn(0, 99)
                updateOcrState(documentId, state = "PROCESSING", progress = pageStartProgress)
                setProgress(progressData(documentId, pageStartProgress))

                processPage(document, uri, pageIndex)

                // With 3 pages this gives 33, 66 and then 100 after the last page.
                lastProgress = (((pageIndex + 1) * 100f) / total).toInt().coerceIn(0, 100)
                updateOcrState(documentId, state = "PROCESSING", progress = lastProgress)
                setProgress(progressData(documentId, lastProgress))
                yield()
            }

            updateOcrState(documentId, state = "COMPLETED", progress = 100)
            setProgress(progressData(documentId, 100))
            return Result.success()
        } catch (error: CancellationException) {
            markCancelled(documentId, lastProgress)
            // Rethrown so the coroutine still finishes as cancelled instead of returning a Result.
            throw error
        } catch (error: Throwable) {
            // Any other error, including a failed OCR result turned into an exception by
            // getOrThrow, marks the document FAILED and keeps the last finished progress.
            updateOcrState(documentId, state = "FAILED", progress = lastProgress)
            return Result.failure(errorData(error.message ?: "批量 OCR 失败"))
        }
    }

    /**
     * 渲染并识别单页 PDF。
     */
    private suspend fun processPage(document: DocumentEntity, uri: Uri, pageIndex: Int) {
        // The page is rendered at OCR_RENDER_WIDTH_PX wide; the finally block below frees this
        // bitmap on success, on OCR failure and on cancellation.
        val bitmap = pdfService.renderPage(
            uri,
            pageIndex,
            OCR_RENDER_WIDTH_PX
        )
        try {
            stopIfCancelled()
            // getOrThrow turns a failed recognition into an exception that doWork catches as a
            // failure.
            val result = ocrService.recognize(bitmap).getOrThrow()
            val now = System.currentTimeMillis()
            val page = PageOcrEntity(
                id = UUID.randomUUID().toString(),
                documentId = document.id,
                pageIndex = pageIndex,
                fullText = result.fullText,
                createdAt = now,
                updatedAt = now
            )
            // Each block gets its own random ID but shares the page's document ID and page index,
            // linking it to the page row.
            val blocks = result.blocks.map { block ->
                OcrBlockEntity(
                    id = UUID.randomUUID().toString(),
                    documentId = document.id,
                    pageIndex = pageIndex,
                    text = block.text,
                    left = block.left,
                    top = block.top,
                    right = block.right,
                    bottom = block.bottom
                )
            }
            withContext(Dispatchers.IO) {
                ocrDao.replacePageOcr(page, blocks)
            }
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * 写入文档当前 OCR 状态。
     */
    private suspend fun updateOcrState(documentId: String, state: String, progress: Int) {
        withContext(Dispatchers.IO) {
            // Progress is clamped again here, so callers may pass unclamped values.
            documentDao.updateOcrState(
                documentId,
                state,
                progress.coerceIn(0, 100)
            )
        }
    }

    /**
     * 取消任务时使用不受取消影响的上下文写入状态，避免状态丢失。
     */
    private suspend fun markCancelled(documentId: String, progress: Int) {
        // Called from doWork's catch branch before the rethrow, and clamps progress like
        // updateOcrState.
        withContext(NonCancellable + Dispatchers.IO) {
            documentDao.updateOcrState(
                documentId,
                "CANCELLED",
                progress.coerceIn(0, 100)
            )
        }
    }

    /**
     * 在耗时操作前检查 WorkManager 是否已请求停止。
     */
    private suspend fun stopIfCancelled() {
        // ensureActive throws if the coroutine was cancelled; isStopped also catches a stop
        // flagged by WorkManager while the coroutine is still active.
        coroutineContext.ensureActive()
        if (isStopped) throw CancellationException("批量 OCR 已取消")
    }

    /**
     * Progress data holds the document ID along with the percentage, so observers of several jobs
     * can tell which document each update is for.
     */
    private fun progressData(documentId: String, progress: Int): Data {
        return workDataOf(
            KEY_DOCUMENT_ID to documentId,
            KEY_PROGRESS to progress.coerceIn(0, 100)
        )
    }

    private fun errorData(message: String): Data {
        return workDataOf(KEY_ERROR_MESSAGE to message)
    }

    companion object {
        /**
         * Every request carries this shared tag, so all batch OCR jobs can be queried together.
         */
        const val TAG = "batch_ocr"
        const val KEY_DOCUMENT_ID = "documentId"
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR_MESSAGE = "errorMessage"

        private const val OCR_RENDER_WIDTH_PX = 1800

        /**
         * Derived from the document ID and added as a second tag, so one document's job can be
         * found by tag.
         */
        fun workName(documentId: String): String = "batch_ocr_$documentId"

        /**
         * 创建批量 OCR 工作请求。
         */
        fun request(documentId: String): OneTimeWorkRequest {
            // Only sets the input and tags; no constraints or unique-work policy are set here.
            return OneTimeWorkRequestBuilder<BatchOcrWorker>()
                .setInputData(
                    workDataOf(KEY_DOCUMENT_ID to documentId)
                )
                .addTag(TAG)
                .addTag(workName(documentId))
                .build()
        }
    }
}
