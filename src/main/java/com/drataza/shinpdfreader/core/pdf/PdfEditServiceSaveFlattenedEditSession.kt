package com.drataza.shinpdfreader.core.pdf

import android.graphics.pdf.PdfDocument
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

internal suspend fun PdfEditService.saveFlattenedEditSession(
    pages: List<PdfEditPageSpec>,
    documentId: String
): PdfEditResult {
    require(pages.isNotEmpty()) { "至少需要保留一页" }
    val sourceDocument = documentRepository.getDocument(documentId)
        ?: throw IllegalArgumentException("文档不存在")
    val outputFile = createOutputFile(sourceDocument.title, "edited")
    val outputDocumentId = UUID.randomUUID().toString()
    val output = PdfDocument()
    var writtenPageCount = 0

    try {
        pages.forEachIndexed { index, page ->
            val bitmap = renderFlattenedEditPage(
                sourceUri = sourceDocument.uri,
                page = page
            )
            // The bitmap is recycled even when starting or drawing the page throws, so no page
            // leaks its bitmap.
            try {
                val pageInfo = PdfDocument.PageInfo.Builder(
                    bitmap.width.coerceAtLeast(1),
                    bitmap.height.coerceAtLeast(1),
                    index + 1
                ).create()
                val outputPage = output.startPage(pageInfo)
                // White is painted first so transparent bitmap pixels come out white rather than
                // transparent.
                outputPage.canvas.drawColor(android.graphics.Color.WHITE)
                outputPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                output.finishPage(outputPage)
                writtenPageCount += 1
            } finally {
                bitmap.recycle()
            }
        }
        if (writtenPageCount <= 0) throw IOException("编辑结果没有页面")
        FileOutputStream(outputFile).use { stream ->
            output.writeTo(stream)
        }
    } catch (throwable: Throwable) {
        // A failed write leaves no partial file; the error is then rethrown unchanged.
        outputFile.delete()
        throw throwable
    } finally {
        // Closed on both success and failure to release the native document.
        output.close()
    }

    return registerEditedDocument(
        documentId = outputDocumentId,
        file = outputFile,
        pageCount = writtenPageCount,
        message = "已保存编辑副本"
    )
}
