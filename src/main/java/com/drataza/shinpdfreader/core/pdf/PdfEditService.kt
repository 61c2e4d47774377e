/*
 * Produces new PDF copies of a stored document with page edits applied: deleting, duplicating,
 * rotating, reordering, inserting blank or image pages, and adding watermarks, text, images and
 * markup. Every public operation follows the same path. It looks up the document, reserves a
 * unique output file, imports pages from the opened source into a fresh PDDocument and saves it.
 * It then registers the saved file as a new Document with a thumbnail. Pages that carry overlays
 * in an edit session are drawn onto an Android Bitmap and embedded as a JPEG, while other pages
 * are copied as PDF content. On any failure the partial output file is deleted and the error is
 * rethrown.
 */
package com.drataza.shinpdfreader.core.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri

import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.repository.DocumentRepository
import com.tom_roush.fontbox.ttf.TrueTypeCollection
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no per-call state in fields. Each operation creates, fills and closes its own target
 * PDDocument, and the repository receives the result only after the file has been saved.
 */
class PdfEditService(
    context: Context,
    private val documentRepository: DocumentRepository,
    private val thumbnailCache: ThumbnailCache,
    private val pdfService: PdfService
) {
    /**
     * Uses the application context so the service does not hold on to the caller's Context. It
     * supplies the files directory for outputs, the cache directory for PdfBox scratch files, and
     * the content resolver.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    /**
     * The public entry point for a multi-page edit session; it always takes the hybrid path, which
     * keeps untouched pages as PDF content.
     */
    suspend fun saveEditSession(
        documentId: String,
        pages: List<PdfEditPageSpec>
    ): PdfEditResult = saveHybridEditSession(documentId, pages)

    /**
     * Builds the output page by page in spec order. A spec with any overlay is rasterized through
     * appendFlattenedPage. Any other spec is imported from the source, built from an image, or
     * created blank, and then gets its rotation added to the page's /Rotate value.
     */
    private suspend fun saveHybridEditSession(
        documentId: String,
        pages: List<PdfEditPageSpec>
    ): PdfEditResult = withContext(Dispatchers.IO) {
        // PdfBox-Android needs its resource loader initialised before fonts or documents are used,
        // so every entry point calls this first.
        PDFBoxResourceLoader.init(appContext)
        // An empty spec list is rejected before any file name is reserved, so nothing needs
        // cleanup.
        require(pages.isNotEmpty()) { "至少需要保留一页" }
        val source = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        // Only picks a free name; the file itself appears when target.save runs, and the catch
        // block removes it if anything fails after that.
        val outputFile = createOutputFile(source.title, "edited")
        val outputId = UUID.randomUUID().toString()

        // Created outside the try so the finally block closes it on success, on failure and on
        // cancellation alike.
        val target = PDDocument()
        var outputPageCount = 0
        try {
            // The source stays open until target.save has finished, because imported pages can
            // still read content streams from the source document.
            openPdfDocument(source.uri).use { sourceDocument ->
                if (sourceDocument.numberOfPages <= 0) throw IOException("PDF 没有可编辑页面")
                // The first source page's media box sizes blank pages and any flattened page that
                // has no source page; a page with no media box falls back to A4.
                val referenceBox = sourceDocument.getPage(0).mediaBox ?: PDRectangle.A4

                pages.forEach { pageSpec ->
                    // Pages with overlays are rasterized; the rest are copied as-is.
                    if (pageSpec.needsFlattenedPage()) {
                        // A flattened source page is sized from its own source page's media box;
                        // other flattened pages use the first page's box as their reference.
                        appendFlattenedPage(
                            target,
                            source.uri,
                            pageSpec,
                            pageSpec.sourcePageIndex?.let { sourceDocument.getPage(it).mediaBox } ?: referenceBox
                        )
                    } else {
                        // The branches are checked in order, so a spec with both a source index
                        // and an image URI is treated as a source page.
                        val page = when {
                            pageSpec.sourcePageIndex != null -> {
                                requirePageIndex(sourceDocument, pageSpec.sourcePageIndex)
                                importPage(sourceDocument, target, pageSpec.sourcePageIndex)
                            }

                            pageSpec.imagePageUri != null -> {
                                appendImagePage(target, Uri.parse(pageSpec.imagePageUri))
                            }

                            pageSpec.isBlank -> {
                                PDPage(referenceBox).also { target.addPage(it) }
                            }

                            else -> {
                                PDPage(referenceBox).also { target.addPage(it) }
                            }
                        }

                        // Rotation is added to the imported page's existing /Rotate and
                        // normalized; for example, an existing 270 plus 180 gives 450, stored as
                        // 90. Flattened pages skip this because their rotation is applied to the
                        // raster.
                        if (pageSpec.rotationDegrees != 0) {
                            page.rotation = normalizeRotation(page.rotation + pageSpec.rotationDegrees)
                        }
                    }
                    // Counts every spec, flattened or not, so the registered page count equals the
                    // number of specs processed.
                    outputPageCount++
                }

                // A defensive guard; with the non-empty check above, each spec adds one page.
                if (outputPageCount <= 0) throw IOException("编辑结果没有页面")
                target.save(outputFile)
            }
        } catch (throwable: Throwable) {
            // Catches Throwable, cancellation included, so a half-written file is never left
            // behind, and then rethrows unchanged.
            outputFile.delete()
            throw throwable
        } finally {
            // Closing here releases the target's memory and scratch buffers whether or not save
            // succeeded.
            target.close()
        }

        // Runs only after a successful save and close, so the thumbnail renderer reads a complete
        // file.
        registerEditedDocument(
            outputId = outputId,
            outputFile = outputFile,
            outputPageCount = outputPageCount,
            message = "已保存编辑副本"
        )
    }

    /**
     * Applies all overlays as vector drawing on the imported or created page instead of
     * rasterizing it. Annotations are drawn first, then images, then text, then watermarks, so
     * later kinds paint over earlier ones on the same page.
     */
    private suspend fun saveStructuredEditSession(
        documentId: String,
        pages: List<PdfEditPageSpec>
    ): PdfEditResult = editPages(documentId, "edited_structured", "已保存编辑副本") { source, target ->
        require(pages.isNotEmpty()) { "至少需要保留一页" }
        // Same reference rule as the hybrid path: the first page's media box sizes blank pages,
        // with A4 when it is absent.
        val referenceBox = source.getPage(0).mediaBox ?: PDRectangle.A4
        pages.forEach { pageSpec ->
            val page = when {
                pageSpec.sourcePageIndex != null -> {
                    requirePageIndex(source, pageSpec.sourcePageIndex)
                    importPage(source, target, pageSpec.sourcePageIndex)
                }
                pageSpec.imagePageUri != null -> {
                    appendImagePage(target, Uri.parse(pageSpec.imagePageUri))
                }
                pageSpec.isBlank -> {
                    PDPage(referenceBox).also { target.addPage(it) }
                }
                else -> {
                    PDPage(referenceBox).also { target.addPage(it) }
                }
            }

            if (pageSpec.rotationDegrees != 0) {
                page.rotation = normalizeRotation(page.rotation + pageSpec.rotationDegrees)
            }

            // Each overlay opens its own appending content stream, so these loops may run in any
            // number, including none.
            pageSpec.annotations.forEach { annotation ->
                appendAnnotation(target, page, annotation)
            }
            pageSpec.imageOverlays.forEach { overlay ->
                appendImageOverlay(target, page, overlay)
            }
            pageSpec.textOverlays.forEach { textOverlay ->
                appendTextOverlay(
                    target,
                    page,
                    textOverlay.text,
                    textOverlay.anchor,
                    textOverlay.eraseBackground,
                    textOverlay.eraseRegion,
                    textOverlay.isBold,
                    textOverlay.isItalic
                )
            }
            pageSpec.watermarks.forEach { watermark ->
                appendTextWatermark(target, page, watermark.text, watermark.anchor)
            }
        }
    }

    /**
     * Rasterizes every spec, including ones with no overlays, through appendFlattenedPage with A4
     * as the reference box. Only blank specs take that size; source pages are scaled from the A4
     * width.
     */
    private suspend fun saveFlattenedEditSession(
        documentId: String,
        pages: List<PdfEditPageSpec>
    ): PdfEditResult = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        require(pages.isNotEmpty()) { "至少需要保留一页" }
        val source = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        // The "edited_visual" suffix keeps these outputs apart in the file name from hybrid
        // session outputs.
        val outputFile = createOutputFile(source.title, "edited_visual")
        val outputId = UUID.randomUUID().toString()
        val target = PDDocument()
        try {
            // No source PDDocument is opened here; source pages are rendered straight from the URI
            // by pdfService.
            pages.forEach { pageSpec ->
                appendFlattenedPage(target, source.uri, pageSpec, PDRectangle.A4)
            }
            if (target.numberOfPages <= 0) throw IOException("编辑结果没有页面")
            target.save(outputFile)
        } catch (throwable: Throwable) {
            outputFile.delete()
            throw throwable
        } finally {
            target.close()
        }

        // The page count is taken from the spec list, as each spec adds exactly one page.
        registerEditedDocument(
            outputId = outputId,
            outputFile = outputFile,
            outputPageCount = pages.size,
            message = "已按所见即所得生成新副本"
        )
    }

    /**
     * Copies every page except pageIndex. The precondition forbids deleting the only page, so the
     * result always has at least one page.
     */
    suspend fun deletePage(documentId: String, pageIndex: Int): PdfEditResult =
        editPages(documentId, "delete_page", "已生成删除页面后的 PDF") { source, target ->
            require(source.numberOfPages > 1) { "PDF 至少需要保留一页" }
            requirePageIndex(source, pageIndex)
            for (index in 0 until source.numberOfPages) {
                if (index != pageIndex) importPage(source, target, index)
            }
        }

    /**
     * The copy is imported again right after its original; for 3 pages and pageIndex 1 the output
     * order is 0, 1, 1, 2.
     */
    suspend fun duplicatePage(documentId: String, pageIndex: Int): PdfEditResult =
        editPages(documentId, "copy_page", "已生成复制页面后的 PDF") { source, target ->
            requirePageIndex(source, pageIndex)
            for (index in 0 until source.numberOfPages) {
                importPage(source, target, index)
                if (index == pageIndex) importPage(source, target, index)
            }
        }

    /**
     * Every page is imported; only the chosen page's imported /Rotate is changed, for example 90
     * plus -180 gives -90, normalized to 270.
     */
    suspend fun rotatePage(documentId: String, pageIndex: Int, degrees: Int): PdfEditResult =
        editPages(documentId, "rotate_page", "已生成旋转页面后的 PDF") { source, target ->
            requirePageIndex(source, pageIndex)
            for (index in 0 until source.numberOfPages) {
                val page = importPage(source, target, index)
                if (index == pageIndex) {
                    page.rotation = normalizeRotation(page.rotation + degrees)
                }
            }
        }

    /**
     * Builds a new page order and imports in that order. Both indices are checked against the
     * original page count.
     */
    suspend fun movePage(
        documentId: String,
        fromIndex: Int,
        toIndex: Int
    ): PdfEditResult =
        editPages(documentId, "reorder_page", "已生成调整页序后的 PDF") { source, target ->
            requirePageIndex(source, fromIndex)
            requirePageIndex(source, toIndex)
            val order = (0 until source.numberOfPages).toMutableList()
            // After removal the list has n-1 items, so any toIndex in 0..n-1 is a valid insert
            // position.
            val moved = order.removeAt(fromIndex)
            // Example with 5 pages, from 1 to 3: [0,1,2,3,4] becomes [0,2,3,4], then [0,2,3,1,4].
            order.add(toIndex, moved)
            order.forEach { index -> importPage(source, target, index) }
        }

    /**
     * The new blank page takes the media box of the page it follows, so it matches that page's
     * size rather than the first page's.
     */
    suspend fun insertBlankPageAfter(documentId: String, pageIndex: Int): PdfEditResult =
        editPages(documentId, "blank_page", "已生成插入空白页后的 PDF") { source, target ->
            requirePageIndex(source, pageIndex)
            for (index in 0 until source.numberOfPages) {
                val page = importPage(source, target, index)
                if (index == pageIndex) {
                    // Reads the imported page's box, which importPage has already copied from the
                    // source page.
                    val box = page.mediaBox ?: PDRectangle.A4
                    target.addPage(PDPage(box))
                }
            }
        }

    /**
     * The image page is added right after pageIndex and sized in points from the decoded image's
     * pixel size by appendImagePage.
     */
    suspend fun insertImagePageAfter(
        documentId: String,
        pageIndex: Int,
        imageUri: Uri
    ): PdfEditResult = editPages(documentId, "image_page", "已生成插入图片页后的 PDF") { source, target ->
        requirePageIndex(source, pageIndex)
        for (index in 0 until source.numberOfPages) {
            importPage(source, target, index)
            if (index == pageIndex) {
                appendImagePage(target, imageUri)
            }
        }
    }

    /**
     * Imports all pages, carries over the document information, then stamps the same text centred
     * on every page with the default anchor.
     */
    suspend fun addTextWatermark(documentId: String, text: String): PdfEditResult =
        withContext(Dispatchers.IO) {
            PDFBoxResourceLoader.init(appContext)
            val source = documentRepository.getDocument(documentId)
                ?: throw IllegalArgumentException("文档不存在")
            val outputFile = createOutputFile(source.title, "watermarked")
            val outputId = UUID.randomUUID().toString()
            val target = PDDocument()
            var outputPageCount = 0
            try {
                openPdfDocument(source.uri).use { sourceDocument ->
                    if (sourceDocument.numberOfPages <= 0) throw IOException("PDF 没有可编辑页面")
                    for (index in 0 until sourceDocument.numberOfPages) {
                        importPage(sourceDocument, target, index)
                    }
                    // Unlike the editPages operations, the watermark and overlay operations keep
                    // the source's document information on the output.
                    target.documentInformation = sourceDocument.documentInformation
                    // Iterates over the target's pages, which at this point are exactly the
                    // imported source pages in the same order.
                    for (index in 0 until target.numberOfPages) {
                        appendTextWatermark(target, target.getPage(index), text)
                    }
                    outputPageCount = target.numberOfPages
                    target.save(outputFile)
                }
            } catch (throwable: Throwable) {
                outputFile.delete()
                throw throwable
            } finally {
                target.close()
            }

            registerEditedDocument(
                outputId = outputId,
                outputFile = outputFile,
                outputPageCount = outputPageCount,
                message = "已生成带水印的新 PDF"
            )
        }

    /**
     * Watermarks a single page at a chosen anchor, writing to the same "watermarked" name pattern
     * as the all-pages variant.
     */
    suspend fun addTextWatermark(
        documentId: String,
        pageIndex: Int,
        text: String,
        anchor: PdfPageAnchor
    ): PdfEditResult = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        val source = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        val outputFile = createOutputFile(source.title, "watermarked")
        val outputId = UUID.randomUUID().toString()
        val target = PDDocument()
        var outputPageCount = 0
        try {
            openPdfDocument(source.uri).use { sourceDocument ->
                if (sourceDocument.numberOfPages <= 0) throw IOException("PDF 没有可编辑页面")
                for (index in 0 until sourceDocument.numberOfPages) {
                    importPage(sourceDocument, target, index)
                }
                target.documentInformation = sourceDocument.documentInformation
                // The index is checked only after all pages are imported; a bad index throws here,
                // and the catch block deletes the reserved file.
                require(pageIndex in 0 until target.numberOfPages) { "页码超出范围" }
                appendTextWatermark(target, target.getPage(pageIndex), text, anchor)
                outputPageCount = target.numberOfPages
                target.save(outputFile)
            }
        } catch (throwable: Throwable) {
            outputFile.delete()
            throw throwable
        } finally {
            target.close()
        }

        registerEditedDocument(
            outputId = outputId,
            outputFile = outputFile,
            outputPageCount = outputPageCount,
            message = "锁定页已加水印"
        )
    }

    /**
     * Maps a coarse placement to an anchor and delegates. Anchor y is measured from the top of the
     * page, so 0.18 is near the top and 0.82 near the bottom.
     */
    suspend fun addTextOverlay(
        documentId: String,
        pageIndex: Int,
        text: String,
        placement: PdfTextOverlayPlacement,
        eraseBackground: Boolean
    ): PdfEditResult {
        // All three placements are horizontally centred at x = 0.5.
        val anchor = when (placement) {
            PdfTextOverlayPlacement.TOP -> PdfPageAnchor(x = 0.5f, y = 0.18f)
            PdfTextOverlayPlacement.CENTER -> PdfPageAnchor(x = 0.5f, y = 0.5f)
            PdfTextOverlayPlacement.BOTTOM -> PdfPageAnchor(x = 0.5f, y = 0.82f)
        }
        return addTextOverlay(documentId, pageIndex, text, anchor, eraseBackground)
    }

    /**
     * Adds one vector text block to one page, optionally on a white box, without any erase region
     * and in regular style.
     */
    suspend fun addTextOverlay(
        documentId: String,
        pageIndex: Int,
        text: String,
        anchor: PdfPageAnchor,
        eraseBackground: Boolean
    ): PdfEditResult = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        val source = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        val outputFile = createOutputFile(source.title, "text_overlay")
        val outputId = UUID.randomUUID().toString()
        val target = PDDocument()
        var outputPageCount = 0
        try {
            openPdfDocument(source.uri).use { sourceDocument ->
                if (sourceDocument.numberOfPages <= 0) throw IOException("PDF 没有可编辑页面")
                for (index in 0 until sourceDocument.numberOfPages) {
                    importPage(sourceDocument, target, index)
                }
                target.documentInformation = sourceDocument.documentInformation
                require(pageIndex in 0 until target.numberOfPages) { "页码超出范围" }
                // Passes no erase region, so the text is wrapped into lines and placed at the
                // anchor instead of fitted into a box.
                appendTextOverlay(target, target.getPage(pageIndex), text, anchor, eraseBackground)
                outputPageCount = target.numberOfPages
                target.save(outputFile)
            }
        } catch (throwable: Throwable) {
            outputFile.delete()
            throw throwable
        } finally {
            target.close()
        }

        registerEditedDocument(
            outputId = outputId,
            outputFile = outputFile,
            outputPageCount = outputPageCount,
            message = "已生成带文字层的新 PDF"
        )
    }

    /**
     * Shared skeleton for the single-purpose edits. It opens the source and hands it with an empty
     * target to transform, rejects an empty result, saves, deletes the file on any error and
     * registers the output. Transform runs on the IO dispatcher, may throw to abort, and must add
     * pages to target itself.
     */
    private suspend fun editPages(
        documentId: String,
        suffix: String,
        message: String,
        transform: (source: PDDocument, target: PDDocument) -> Unit
    ): PdfEditResult = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        val source = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        val outputFile = createOutputFile(source.title, suffix)
        val outputId = UUID.randomUUID().toString()
        val target = PDDocument()
        var outputPageCount = 0
        try {
            openPdfDocument(source.uri).use { sourceDocument ->
                if (sourceDocument.numberOfPages <= 0) throw IOException("PDF 没有可编辑页面")
                // Transform sees the source only while it is open; pages it imports must be saved
                // before the use block closes the source.
                transform(sourceDocument, target)
                if (target.numberOfPages <= 0) throw IOException("编辑结果没有页面")
                outputPageCount = target.numberOfPages
                // Saving inside the use block keeps the source open while imported content is
                // written.
                target.save(outputFile)
            }
        } catch (throwable: Throwable) {
            outputFile.delete()
            throw throwable
        } finally {
            target.close()
        }

        registerEditedDocument(
            outputId = outputId,
            outputFile = outputFile,
            outputPageCount = outputPageCount,
            message = message
        )
    }

    /**
     * Creates and stores the repository entry for a saved output file. The thumbnail is best
     * effort: a render or cache failure, caught by runCatching, leaves thumbnailPath null.
     */
    private suspend fun registerEditedDocument(
        outputId: String,
        outputFile: File,
        outputPageCount: Int,
        message: String
    ): PdfEditResult {
        // A missing thumbnail does not fail the edit.
        val thumbnailPath = runCatching {
            // Renders the output's first page at 360 px wide; the bitmap is recycled in finally
            // even if saving the thumbnail throws.
            val bitmap = pdfService.renderPage(Uri.fromFile(outputFile), pageIndex = 0, targetWidthPx = 360)
            try {
                thumbnailCache.saveThumbnail(outputId, bitmap)
            } finally {
                bitmap.recycle()
            }
        }.getOrNull()

        // The new entry uses the output file name as its title, starts unread at page 0, and has
        // no OCR state.
        val output = Document(
            id = outputId,
            title = outputFile.name,
            uri = Uri.fromFile(outputFile).toString(),
            pageCount = outputPageCount,
            lastReadPage = 0,
            importedAt = System.currentTimeMillis(),
            lastOpenedAt = null,
            thumbnailPath = thumbnailPath,
            ocrStatus = "NONE",
            ocrProgress = 0
        )
        // The document is added only after the thumbnail attempt, so the entry is complete when it
        // first appears.
        documentRepository.addDocument(output)
        return PdfEditResult(
            document = output,
            filePath = outputFile.absolutePath,
            message = message
        )
    }

    /**
     * Adds one page whose whole content is a JPEG of the rendered spec, with annotations and
     * overlays already drawn in. It returns the added page and always recycles the rendered
     * bitmap, even if encoding fails.
     */
    private suspend fun appendFlattenedPage(
        target: PDDocument,
        sourceUriString: String,
        pageSpec: PdfEditPageSpec,
        referenceBox: PDRectangle
    ): PDPage {
        // The returned bitmap belongs to this method, which is why the finally block recycles it.
        val rendered = renderFlattenedEditPage(sourceUriString, pageSpec)
        try {
            // Only a pure blank page takes the reference size. A source page keeps its own size,
            // as its render is EDIT_RENDER_WIDTH_PX wide for the page's width in points; an image
            // page uses its raster size in pixels as points, as unflattened image pages do.
            val pageSize = if (
                pageSpec.isBlank &&
                pageSpec.sourcePageIndex == null &&
                pageSpec.imagePageUri == null
            ) {
                // Only a spec with no source and no image uses the reference box, so the
                // fixed-size blank raster is stretched to that size.
                referenceBox
            } else if (pageSpec.sourcePageIndex != null) {
                // Example: a 612 pt wide source page rendered at 2200 px gives about 0.278 pt per
                // pixel, so a 2200 x 2847 render becomes about 612 x 792 pt. A render rotated by
                // 90 becomes 2847 x 2200 px, which gives a page of about 792 x 612 pt.
                val pointsPerPixel = referenceBox.width / EDIT_RENDER_WIDTH_PX
                PDRectangle(rendered.width * pointsPerPixel, rendered.height * pointsPerPixel)
            } else {
                // Image pages map one pixel to one point, the same as appendImagePage, so an image
                // page keeps its size whether or not it has overlays.
                PDRectangle(rendered.width.toFloat(), rendered.height.toFloat())
            }
            val page = PDPage(pageSize)
            target.addPage(page)
            // A fresh page has no content, so the default overwrite mode is enough here.
            PDPageContentStream(target, page).use { content ->
                val image = JPEGFactory.createFromImage(target, rendered, IMAGE_QUALITY)
                // The image is stretched over the whole media box starting at its origin, so the
                // raster fills the page exactly.
                content.drawImage(image, 0f, 0f, pageSize.width, pageSize.height)
            }
            return page
        } finally {
            rendered.recycle()
        }
    }

    /**
     * Any overlay of any kind forces rasterization; rotation alone does not, because imported
     * pages can be rotated through /Rotate.
     */
    private fun PdfEditPageSpec.needsFlattenedPage(): Boolean =
        textOverlays.isNotEmpty() ||
            watermarks.isNotEmpty() ||
            imageOverlays.isNotEmpty() ||
            annotations.isNotEmpty()

    /**
     * Produces a mutable bitmap of the spec with rotation applied and all overlays drawn, then
     * hands ownership to the caller. Each intermediate bitmap it creates and replaces is recycled
     * here.
     */
    internal suspend fun renderFlattenedEditPage(
        sourceUriString: String,
        pageSpec: PdfEditPageSpec
    ): Bitmap {
        // The base comes from the rendered source page, a normalised image page, or a white blank
        // raster, checked in that order.
        val base = when {
            pageSpec.sourcePageIndex != null -> {
                pdfService.renderPage(
                    uri = Uri.parse(sourceUriString),
                    pageIndex = pageSpec.sourcePageIndex,
                    targetWidthPx = EDIT_RENDER_WIDTH_PX
                )
            }
            pageSpec.imagePageUri != null -> {
                createImagePageBitmap(Uri.parse(pageSpec.imagePageUri))
            }
            else -> {
                // eraseColor is needed because a new ARGB bitmap starts transparent, and
                // transparency would encode as black in a JPEG.
                Bitmap.createBitmap(EDIT_BLANK_WIDTH_PX, EDIT_BLANK_HEIGHT_PX, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(Color.WHITE) }
            }
        }
        // Returns the same instance when there is no rotation, so identity, not equality, decides
        // whether base can be freed.
        val rotated = rotateForFlatten(base, pageSpec.rotationDegrees)
        // Frees the unrotated base only when a new rotated bitmap replaced it.
        if (rotated !== base && !base.isRecycled) {
            base.recycle()
        }
        // Canvas can only draw into a mutable bitmap, and a rendered page may be immutable, so an
        // immutable one is copied and the original recycled.
        val canvasBitmap = if (rotated.isMutable) {
            rotated
        } else {
            rotated.copy(Bitmap.Config.ARGB_8888, true).also {
                if (!rotated.isRecycled) rotated.recycle()
            }
        }
        // Draws into canvasBitmap in place; the same bitmap is then returned.
        drawFlattenedOverlays(canvasBitmap, pageSpec)
        return canvasBitmap
    }

    /**
     * Turns an image into a page raster no wider than EDIT_RENDER_WIDTH_PX. Example: 3600 x 2400
     * decodes unsampled, then scales by about 0.611 to 2200 x 1466. A 1500 x 2000 image keeps its
     * size.
     */
    private fun createImagePageBitmap(uri: Uri): Bitmap {
        val source = decodeSampledBitmap(uri)
        try {
            // Images narrower than the cap are never enlarged; coerceAtLeast(1) keeps the bitmap
            // size valid.
            val targetWidth = source.width.coerceAtMost(EDIT_RENDER_WIDTH_PX).coerceAtLeast(1)
            val scale = targetWidth.toFloat() / source.width.coerceAtLeast(1)
            val targetHeight = (source.height * scale).toInt().coerceAtLeast(1)
            return Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888).also { output ->
                val canvas = Canvas(output)
                // White beneath the image so transparent areas become white, not black, once
                // encoded as JPEG.
                canvas.drawColor(Color.WHITE)
                canvas.drawBitmap(source, null, RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat()), BITMAP_PAINT)
            }
        } finally {
            source.recycle()
        }
    }

    /**
     * Annotations are drawn first and watermarks last, so a watermark paints over text and images
     * placed on the same page.
     */
    private fun drawFlattenedOverlays(
        bitmap: Bitmap,
        pageSpec: PdfEditPageSpec
    ) {
        val canvas = Canvas(bitmap)
        pageSpec.annotations.forEach { annotation ->
            drawFlattenedAnnotation(canvas, bitmap, annotation)
        }
        pageSpec.imageOverlays.forEach { overlay ->
            drawFlattenedImageOverlay(canvas, bitmap, overlay)
        }
        pageSpec.textOverlays.forEach { overlay ->
            drawFlattenedTextOverlay(canvas, bitmap, overlay)
        }
        pageSpec.watermarks.forEach { watermark ->
            drawFlattenedTextOverlay(
                canvas = canvas,
                bitmap = bitmap,
                overlay = watermark,
                watermark = true
            )
        }
    }

    /**
     * Draws either a single fitted line inside a white erase region, or a wrapped block at the
     * anchor. Sizes come from the bitmap's pixel width, so text keeps the same proportion whatever
     * the raster size.
     */
    private fun drawFlattenedTextOverlay(
        canvas: Canvas,
        bitmap: Bitmap,
        overlay: PdfEditTextOverlaySpec,
        watermark: Boolean = false
    ) {
        val eraseRegion = overlay.eraseRegion
        // Watermarks use a translucent grey, alpha 155 of 255; ordinary text uses an opaque dark
        // blue-grey.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (watermark) {
                Color.argb(155, 120, 130, 145)
            } else {
                Color.rgb(31, 52, 71)
            }
            typeface = Typeface.create(
                Typeface.DEFAULT,
                when {
                    overlay.isBold && overlay.isItalic -> Typeface.BOLD_ITALIC
                    overlay.isBold -> Typeface.BOLD
                    overlay.isItalic -> Typeface.ITALIC
                    else -> Typeface.NORMAL
                }
            )
        }
        // With an erase region the region is always whitened. If the text is blank, the method
        // stops there, leaving only the white box.
        if (eraseRegion != null) {
            val rect = eraseRegion.toCanvasRect(bitmap)
            canvas.drawRect(rect, WHITE_PAINT)
            // Inline text is kept to one line of at most MAX_INLINE_EDIT_CHARS characters after
            // toPdfText.
            val text = overlay.text.toPdfText().take(MAX_INLINE_EDIT_CHARS)
            if (text.isBlank()) return
            // Leaves room for the left inset: 12% of the region height is twice the 6% inset used
            // below, and the width never drops under 4 px.
            val targetWidth = (rect.width() - rect.height() * 0.12f).coerceAtLeast(4f)
            val size = fitCanvasTextSize(textPaint, text, targetWidth, rect.height())
            textPaint.textSize = size
            val saveCount = canvas.save()
            // Clipping keeps any glyph that overshoots the fitted size inside the erased region;
            // the saved state is restored afterwards.
            canvas.clipRect(rect)
            // The left inset is 6% of the region height, clamped to 1..6 px. The baseline sits
            // half a text size below the region's middle, then moves up by 8% of the height, which
            // roughly centres the glyphs.
            canvas.drawText(
                text,
                rect.left + (rect.height() * 0.06f).coerceIn(1f, 6f),
                rect.top + (rect.height() + size) / 2f - rect.height() * 0.08f,
                textPaint
            )
            canvas.restoreToCount(saveCount)
            return
        }

        // Free text is split every 24 characters, up to 5 lines, so anything after 120 characters
        // is dropped; the split ignores word boundaries.
        val lines = overlay.text.toPdfText()
            .chunked(TEXT_OVERLAY_LINE_CHARS)
            .take(MAX_TEXT_OVERLAY_LINES)
        if (lines.isEmpty()) return

        // On a 2200 px wide raster this gives about 132 px for watermarks and about 74.8 px for
        // other text.
        textPaint.textSize = if (watermark) bitmap.width * 0.06f else bitmap.width * 0.034f
        val lineHeight = textPaint.textSize * 1.35f
        val longestLine = lines.maxOf { textPaint.measureText(it) }
        val width = longestLine + bitmap.width * 0.04f
        val height = lines.size * lineHeight + bitmap.width * 0.03f
        // The box is sized from the measured longest line plus padding, then centred on the anchor
        // and kept inside the bitmap.
        val rect = overlay.anchor.toCanvasRect(bitmap, width, height)
        if (overlay.eraseBackground) {
            canvas.drawRoundRect(rect, bitmap.width * 0.01f, bitmap.width * 0.01f, WHITE_PAINT)
        }
        // The first baseline is one text size below the box top plus a small inset; each following
        // line moves down by 1.35 times the size.
        var y = rect.top + bitmap.width * 0.025f + textPaint.textSize
        lines.forEach { line ->
            canvas.drawText(line, rect.left + bitmap.width * 0.02f, y, textPaint)
            y += lineHeight
        }
    }

    /**
     * Scales the overlay image to fit in 38% of the raster width and 28% of its height. It never
     * enlarges, never shrinks below 5%, and centres the result on the anchor. Example on 2200 x
     * 2847: a 1000 x 500 image scales by 0.836 to 836 x 418.
     */
    private fun drawFlattenedImageOverlay(
        canvas: Canvas,
        bitmap: Bitmap,
        overlay: PdfEditImageOverlaySpec
    ) {
        val source = decodeSampledBitmap(Uri.parse(overlay.imageUri))
        try {
            val maxWidth = bitmap.width * 0.38f
            val maxHeight = bitmap.height * 0.28f
            // When the bound comes out under 0.05, the clamp makes the image larger than 38% x 28%
            // of the raster.
            val scale = minOf(maxWidth / source.width, maxHeight / source.height)
                .coerceAtMost(1f)
                .coerceAtLeast(0.05f)
            val width = source.width * scale
            val height = source.height * scale
            val target = overlay.anchor.toCanvasRect(bitmap, width, height)
            canvas.drawBitmap(source, null, target, BITMAP_PAINT)
        } finally {
            source.recycle()
        }
    }

    /**
     * Draws simple annotation shapes sized from the raster, so their look does not depend on where
     * the text in the page lies.
     */
    private fun drawFlattenedAnnotation(
        canvas: Canvas,
        bitmap: Bitmap,
        annotation: PdfEditAnnotationSpec
    ) {
        // 36% of the raster width clamped to 96..360 px; on a 2200 px raster 792 clamps to 360.
        val width = (bitmap.width * 0.36f).coerceAtMost(360f).coerceAtLeast(96f)
        val height = when (annotation.type) {
            PdfEditAnnotationType.HIGHLIGHT -> bitmap.height * 0.034f
            PdfEditAnnotationType.UNDERLINE,
            PdfEditAnnotationType.STRIKEOUT -> bitmap.height * 0.014f
            PdfEditAnnotationType.NOTE -> bitmap.height * 0.072f
        }
        val rect = annotation.anchor.toCanvasRect(bitmap, width, height)
        when (annotation.type) {
            PdfEditAnnotationType.HIGHLIGHT -> {
                canvas.drawRoundRect(rect, 8f, 8f, HIGHLIGHT_PAINT)
            }
            PdfEditAnnotationType.UNDERLINE,
            PdfEditAnnotationType.STRIKEOUT -> {
                // An underline sits 2 px above the box bottom; a strikeout runs through its
                // vertical centre.
                val y = if (annotation.type == PdfEditAnnotationType.UNDERLINE) rect.bottom - 2f else rect.centerY()
                canvas.drawLine(rect.left, y, rect.right, y, ANNOTATION_LINE_PAINT)
            }
            PdfEditAnnotationType.NOTE -> {
                canvas.drawRoundRect(rect, 10f, 10f, NOTE_PAINT)
                // A note shows at most 28 characters, with a fixed label when its text is blank.
                val text = annotation.text.ifBlank { "注释" }.take(28)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(31, 52, 71)
                    textSize = (height * 0.34f).coerceAtLeast(12f)
                    typeface = Typeface.DEFAULT_BOLD
                }
                canvas.drawText(text, rect.left + 10f, rect.centerY() + paint.textSize / 3f, paint)
            }
        }
    }

    /**
     * Rotates clockwise by the normalized angle, so -90 becomes 270. A zero rotation returns the
     * same bitmap with no copy, which renderFlattenedEditPage relies on.
     */
    private fun rotateForFlatten(bitmap: Bitmap, degrees: Int): Bitmap {
        val normalized = normalizeRotation(degrees)
        if (normalized == 0) return bitmap
        val matrix = Matrix().apply { postRotate(normalized.toFloat()) }
        // Android's rotate gives a new bitmap sized to the rotated bounds, so 90 or 270 swaps
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Maps fractional, top-origin region edges to pixels. Edges are clamped to 0..1, and right and
     * bottom are kept no less than left and top, so an inverted region collapses to zero size.
     */
    private fun PdfEditRegion.toCanvasRect(bitmap: Bitmap): RectF {
        val left = left.coerceIn(0f, 1f)
        val right = right.coerceIn(left, 1f)
        val top = top.coerceIn(0f, 1f)
        val bottom = bottom.coerceIn(top, 1f)
        return RectF(
            bitmap.width * left,
            bitmap.height * top,
            bitmap.width * right,
            bitmap.height * bottom
        )
    }

    /**
     * Centres a box of the given pixel size on the anchor and shifts it to stay inside the bitmap.
     * If the box is larger than the bitmap, its left or top is pinned at 0.
     */
    private fun PdfPageAnchor.toCanvasRect(bitmap: Bitmap, width: Float, height: Float): RectF {
        val centerX = bitmap.width * x.coerceIn(0f, 1f)
        val centerY = bitmap.height * y.coerceIn(0f, 1f)
        // Example: bitmap 2200 wide, box 800, anchor x 0.95 gives a centre of 2090. The left edge
        // of 1690 is clamped to 1400, so the box ends at the right border.
        val left = (centerX - width / 2f).coerceIn(0f, (bitmap.width - width).coerceAtLeast(0f))
        val top = (centerY - height / 2f).coerceIn(0f, (bitmap.height - height).coerceAtLeast(0f))
        return RectF(left, top, left + width, top + height)
    }

    /**
     * Starts at 68% of the height clamped to 6..42 and shrinks in proportion when the line is too
     * wide. Example: height 40 gives 27.2; a measured 300 against a limit of 200 gives about 18.1,
     * never under 5. The paint's size is left at the preferred value, so callers must set the
     * returned size.
     */
    private fun fitCanvasTextSize(
        paint: Paint,
        text: String,
        maxWidth: Float,
        maxHeight: Float
    ): Float {
        val preferred = (maxHeight * 0.68f).coerceIn(6f, 42f)
        paint.textSize = preferred
        val measured = paint.measureText(text).coerceAtLeast(1f)
        return if (measured > maxWidth) {
            (preferred * maxWidth / measured).coerceAtLeast(5f)
        } else {
            preferred
        }
    }

    /**
     * Adds a page that holds only the image, sized so one pixel equals one point. Example: a 1200
     * x 1600 image gives a 1200 x 1600 pt page. Decoding caps each side at MAX_IMAGE_PAGE_SIZE
     * before the page is sized.
     */
    private fun appendImagePage(target: PDDocument, imageUri: Uri): PDPage {
        val bitmap = decodeSampledBitmap(imageUri)
        try {
            // The page size follows the sampled bitmap, not the original file, so a 7200 px wide
            // image sampled by 2 gives a 3600 pt page.
            val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
            target.addPage(page)
            PDPageContentStream(target, page).use { content ->
                val image = JPEGFactory.createFromImage(target, bitmap, IMAGE_QUALITY)
                content.drawImage(image, 0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            }
            return page
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Vector counterpart of drawFlattenedImageOverlay: the same 38% / 28% fit and 0.05..1 scale,
     * but measured in points on the page's media box and placed 8 pt inside its edges.
     */
    private fun appendImageOverlay(
        target: PDDocument,
        page: PDPage,
        overlay: PdfEditImageOverlaySpec
    ) {
        val mediaBox = page.mediaBox ?: PDRectangle.A4
        val source = decodeSampledBitmap(Uri.parse(overlay.imageUri))
        try {
            val maxWidth = mediaBox.width * 0.38f
            val maxHeight = mediaBox.height * 0.28f
            val scale = minOf(maxWidth / source.width, maxHeight / source.height)
                .coerceAtMost(1f)
                .coerceAtLeast(0.05f)
            val width = source.width * scale
            val height = source.height * scale
            // The anchor's y counts from the top, and anchoredBoxOrigin flips it into PDF's
            // bottom-up coordinates.
            val (x, y) = anchoredBoxOrigin(
                mediaBox = mediaBox,
                anchor = overlay.anchor,
                boxWidth = width,
                boxHeight = height,
                marginX = 8f,
                marginY = 8f
            )
            // Appends after the existing content. The two flags ask for a compressed stream and a
            // reset of the graphics state, so transforms left by the page's own content do not
            // move the overlay.
            PDPageContentStream(
                target,
                page,
                PDPageContentStream.AppendMode.APPEND,
                true,
                true
            ).use { content ->
                val image = JPEGFactory.createFromImage(target, source, IMAGE_QUALITY)
                content.drawImage(image, x, y, width, height)
            }
        } finally {
            source.recycle()
        }
    }

    /**
     * Imports one source page into target and copies its media box, crop box and rotation onto the
     * result. Used by every path that keeps original pages, including code outside this class.
     */
    internal fun importPage(source: PDDocument, target: PDDocument, pageIndex: Int): PDPage {
        val sourcePage = source.getPage(pageIndex)
        val imported = target.importPage(sourcePage)
        // Setting the boxes and rotation explicitly keeps the page geometry even when the source
        // page inherited them from its page tree.
        imported.mediaBox = sourcePage.mediaBox
        imported.cropBox = sourcePage.cropBox
        imported.rotation = sourcePage.rotation
        // Resources already on the imported page are kept; the source page's are used only when
        // the imported page has none.
        imported.resources = imported.resources ?: sourcePage.resources
        return imported
    }

    /**
     * Writes one line of fixed 36 pt grey text at the anchor, centred at the middle of the page by
     * default. Its box is an estimate, not a font measurement.
     */
    internal fun appendTextWatermark(
        target: PDDocument,
        page: PDPage,
        text: String,
        anchor: PdfPageAnchor = PdfPageAnchor(0.5f, 0.5f)
    ) {
        val mediaBox = page.mediaBox ?: PDRectangle.A4
        val fontSize = 36f
        // Truncates to 48 characters before toPdfText, so a watermark is at most one line.
        val pdfText = text.take(MAX_WATERMARK_CHARS).toPdfText()
        val font = loadWatermarkFont(target, pdfText)
        // Assumes 0.62 em per character; for example, 10 characters give a 223.2 x 50.4 pt box,
        // and the width never drops under one font size.
        val boxWidth = (pdfText.length * fontSize * 0.62f).coerceAtLeast(fontSize)
        val boxHeight = fontSize * 1.4f
        // Margins are 48 pt, reduced to 10% of the page side on small pages but never under 4 pt;
        // for a 612 x 792 page both stay at 48.
        val (x, y) = anchoredBoxOrigin(
            mediaBox = mediaBox,
            anchor = anchor,
            boxWidth = boxWidth,
            boxHeight = boxHeight,
            marginX = TEXT_OVERLAY_MARGIN.coerceAtMost(mediaBox.width * 0.1f).coerceAtLeast(4f),
            marginY = TEXT_OVERLAY_MARGIN.coerceAtMost(mediaBox.height * 0.1f).coerceAtLeast(4f)
        )

        PDPageContentStream(
            target,
            page,
            PDPageContentStream.AppendMode.APPEND,
            true,
            true
        ).use { content ->
            content.beginText()
            content.setNonStrokingColor(140, 150, 160)
            content.setFont(font, fontSize)
            // The baseline sits one font size below the box's top edge.
            content.newLineAtOffset(x, y + boxHeight - fontSize)
            // Characters the chosen font cannot encode are replaced first, so showText does not
            // fail on mixed scripts with the Helvetica fallback.
            content.showText(font.sanitizeForEncoding(pdfText))
            content.endText()
        }
    }

    /**
     * Draws vector text in one of two modes. With an erase region, a single line is fitted inside
     * that box, always on a white fill. Without one, up to 5 lines of 24 characters are set at 18
     * pt, centred on the anchor, on white only when eraseBackground is set.
     */
    private fun appendTextOverlay(
        target: PDDocument,
        page: PDPage,
        text: String,
        anchor: PdfPageAnchor,
        eraseBackground: Boolean,
        eraseRegion: PdfEditRegion? = null,
        isBold: Boolean = false,
        isItalic: Boolean = false
    ) {
        val mediaBox = page.mediaBox ?: PDRectangle.A4
        val pdfText = text.toPdfText()
        val font = loadOverlayFont(target, isBold, isItalic, pdfText)
        // Null when there is no erase region; that null selects the anchored layout in every
        // branch below.
        val targetBox = eraseRegion?.toMediaBox(mediaBox)
        // Blank text gives no lines, so only the optional white box is drawn.
        val lines = if (pdfText.isBlank()) {
            emptyList<String>()
        } else if (targetBox != null) {
            listOf(pdfText.take(MAX_INLINE_EDIT_CHARS))
        } else {
            pdfText
                .chunked(TEXT_OVERLAY_LINE_CHARS)
                .take(MAX_TEXT_OVERLAY_LINES)
        }
        // Inline edits use a small inset that scales with the region height.
        val regionPadding = targetBox?.let { (it.height * 0.06f).coerceIn(0.6f, 3f) }
        // Example of the anchored layout: 30 characters give lines of 24 and 6, lineHeight 24.3,
        // and a box of about 287.8 x 68.6 pt at 18 pt.
        val fontSize = if (targetBox != null && lines.isNotEmpty()) {
            fitSingleLineFontSize(
                font = font,
                text = lines.first(),
                maxWidth = (targetBox.width - (regionPadding ?: 0f) * 2f).coerceAtLeast(4f),
                maxHeight = targetBox.height,
                preferredSize = targetBox.height * 0.72f
            )
        } else {
            18f
        }
        val lineHeight = fontSize * 1.35f
        // Lengths are counted in characters, so the width estimate ignores the real glyph widths.
        val widestLineLength = lines.maxOfOrNull { it.length } ?: 1
        val marginX = TEXT_OVERLAY_MARGIN.coerceAtMost(mediaBox.width * 0.1f).coerceAtLeast(4f)
        val marginY = TEXT_OVERLAY_MARGIN.coerceAtMost(mediaBox.height * 0.1f).coerceAtLeast(4f)
        val availableWidth = (mediaBox.width - marginX * 2f).coerceAtLeast(24f)
        // An anchored box is capped at the page width less both margins, which is at least 24 pt;
        // text longer than the estimate may run past it.
        val boxWidth = targetBox?.width
            ?: (widestLineLength * fontSize * 0.62f + TEXT_OVERLAY_PADDING * 2f).coerceAtMost(availableWidth)
        // An anchored box is as tall as its lines plus 10 pt padding above and below; a region box
        // keeps the region's height.
        val boxHeight = targetBox?.height ?: lines.size.coerceAtLeast(1) * lineHeight + TEXT_OVERLAY_PADDING * 2f
        // A region already gives the lower-left corner in PDF coordinates, so it skips the margin
        // clamping that anchored boxes get.
        val (x, y) = if (targetBox != null) {
            targetBox.x to targetBox.y
        } else {
            anchoredBoxOrigin(
                mediaBox = mediaBox,
                anchor = anchor,
                boxWidth = boxWidth,
                boxHeight = boxHeight,
                marginX = marginX,
                marginY = marginY
            )
        }

        PDPageContentStream(
            target,
            page,
            PDPageContentStream.AppendMode.APPEND,
            true,
            true
        ).use { content ->
            if (eraseBackground || eraseRegion != null) {
                // Opaque white covers the page content behind the text; an erase region forces
                // this even when eraseBackground is false.
                content.setNonStrokingColor(255, 255, 255)
                content.addRect(x, y, boxWidth, boxHeight)
                content.fill()
            }
            if (lines.isNotEmpty()) {
                content.beginText()
                content.setNonStrokingColor(31, 52, 71)
                content.setFont(font, fontSize)
                // Region text starts at its height-based inset; anchored text starts 10 pt inside
                // the box.
                val startX = x + (regionPadding ?: TEXT_OVERLAY_PADDING)
                // Region text centres the font-size band vertically; anchored text puts the first
                // baseline padding plus one font size below the box top.
                val startY = if (targetBox != null) {
                    y + (boxHeight - fontSize) / 2f
                } else {
                    y + boxHeight - TEXT_OVERLAY_PADDING - fontSize
                }
                content.newLineAtOffset(
                    startX,
                    startY
                )
                // newLineAtOffset is relative to the previous line start, so each later line moves
                // down by lineHeight from the line above.
                lines.forEachIndexed { index, line ->
                    if (index > 0) {
                        content.newLineAtOffset(0f, -lineHeight)
                    }
                    // Sanitizing per line means one bad character costs a '?' or a gap instead of
                    // failing the whole stream.
                    val safeLine = font.sanitizeForEncoding(line)
                    if (safeLine.isNotBlank()) {
                        content.showText(safeLine)
                    }
                }
                content.endText()
            }
        }
    }

    /**
     * Picks a font size that fits one line in a box. The preferred size is clamped to 4..36 and
     * the height limit is 78% of the box, and the result is clamped to 3.5..preferred.
     */
    private fun fitSingleLineFontSize(
        font: PDFont,
        text: String,
        maxWidth: Float,
        maxHeight: Float,
        preferredSize: Float
    ): Float {
        val safeText = text.ifBlank { " " }
        val preferred = preferredSize.coerceIn(4f, 36f)
        // Example: a 20 pt tall box prefers 14.4, but the height limit is min(14.4, 15.6) = 14.4.
        val heightLimit = minOf(preferred, maxHeight * 0.78f)
        // Falls back to an estimated glyph width when the font cannot measure the text.
        val unitWidth = runCatching {
            font.getStringWidth(safeText) / 1000f
        }.getOrElse { safeText.length * 0.52f }.coerceAtLeast(0.1f)
        // getStringWidth is in thousandths of an em, so unitWidth is points per point of font
        // size. A width of 5000 units gives 5, and a 100 pt box then allows size 20.
        val widthLimit = maxWidth / unitWidth
        // The lower bound wins over the width limit, so very long lines can still overflow the
        // region at 3.5 pt.
        return minOf(heightLimit, widthLimit).coerceIn(3.5f, preferred)
    }

    /**
     * Converts a fractional region measured from the top-left into a PDF rectangle measured from
     * the bottom-left. Each side is at least 1% of the page.
     */
    private fun PdfEditRegion.toMediaBox(mediaBox: PDRectangle): MediaBoxRect {
        val left = left.coerceIn(0f, 1f)
        val right = right.coerceIn(left, 1f)
        val top = top.coerceIn(0f, 1f)
        val bottom = bottom.coerceIn(top, 1f)
        // Example on 612 x 792 with left 0.1, right 0.5, top 0.1, bottom 0.2: x 61.2, width 244.8,
        // height 79.2.
        val x = mediaBox.lowerLeftX + mediaBox.width * left
        val width = mediaBox.width * (right - left).coerceAtLeast(0.01f)
        val height = mediaBox.height * (bottom - top).coerceAtLeast(0.01f)
        // Flips the vertical axis: the region's bottom fraction becomes its lower edge, 792 x (1 -
        // 0.2) = 633.6 in the example.
        val yTop = mediaBox.lowerLeftY + mediaBox.height * (1f - bottom)
        return MediaBoxRect(x, yTop, width, height)
    }

    /**
     * Vector counterpart of drawFlattenedAnnotation with fixed point sizes. Highlight is an opaque
     * yellow rectangle, underline and strikeout are 2.5 pt blue lines, and a note is a white text
     * box.
     */
    private fun appendAnnotation(
        target: PDDocument,
        page: PDPage,
        annotation: PdfEditAnnotationSpec
    ) {
        val mediaBox = page.mediaBox ?: PDRectangle.A4
        // 36% of the page width clamped to 72..180 pt; a 612 pt page gives 220.3, clamped to 180.
        val width = minOf(mediaBox.width * 0.36f, 180f).coerceAtLeast(72f)
        val height = when (annotation.type) {
            PdfEditAnnotationType.HIGHLIGHT -> 24f
            PdfEditAnnotationType.UNDERLINE,
            PdfEditAnnotationType.STRIKEOUT -> 10f
            PdfEditAnnotationType.NOTE -> 52f
        }
        val (x, y) = anchoredBoxOrigin(
            mediaBox = mediaBox,
            anchor = annotation.anchor,
            boxWidth = width,
            boxHeight = height,
            marginX = 8f,
            marginY = 8f
        )

        // Each type opens its own appending stream, and a note opens one inside appendTextOverlay.
        when (annotation.type) {
            PdfEditAnnotationType.HIGHLIGHT -> {
                PDPageContentStream(
                    target,
                    page,
                    PDPageContentStream.AppendMode.APPEND,
                    true,
                    true
                ).use { content ->
                    content.setNonStrokingColor(255, 235, 120)
                    content.addRect(x, y, width, height)
                    content.fill()
                }
            }
            PdfEditAnnotationType.UNDERLINE,
            PdfEditAnnotationType.STRIKEOUT -> {
                // y is the box's lower edge, so an underline sits 2 pt above it and a strikeout at
                // 55% of the box height.
                val lineY = y + if (annotation.type == PdfEditAnnotationType.UNDERLINE) 2f else height * 0.55f
                PDPageContentStream(
                    target,
                    page,
                    PDPageContentStream.AppendMode.APPEND,
                    true,
                    true
                ).use { content ->
                    content.setStrokingColor(37, 110, 168)
                    content.setLineWidth(2.5f)
                    content.moveTo(x, lineY)
                    content.lineTo(x + width, lineY)
                    content.stroke()
                }
            }
            PdfEditAnnotationType.NOTE -> {
                // A note's box is sized by its text, not by the 52 pt height above, which only
                // affected where the anchor placed it.
                appendTextOverlay(
                    target = target,
                    page = page,
                    text = annotation.text.ifBlank { "注释" },
                    anchor = annotation.anchor,
                    eraseBackground = true
                )
            }
        }
    }

    /**
     * Returns the lower-left corner of a box centred on a top-origin anchor and kept at least the
     * margin away from each page edge. On an axis where the box plus both margins does not fit,
     * the box is centred on the page instead.
     */
    private fun anchoredBoxOrigin(
        mediaBox: PDRectangle,
        anchor: PdfPageAnchor,
        boxWidth: Float,
        boxHeight: Float,
        marginX: Float,
        marginY: Float
    ): Pair<Float, Float> {
        val normalizedX = anchor.x.coerceIn(0f, 1f)
        val normalizedY = anchor.y.coerceIn(0f, 1f)
        // Example: width 612, box 287.8, anchor x 0.5 gives 162.1, inside the allowed 48..276.2,
        // so it is kept.
        val unclampedX = mediaBox.lowerLeftX + mediaBox.width * normalizedX - boxWidth / 2f
        // The top-origin anchor is flipped; anchor y 0.18 on a 792 pt page gives a centre at 649.4
        // and a lower edge at about 615.1 for a 68.6 pt box.
        val unclampedY = mediaBox.lowerLeftY + mediaBox.height * (1f - normalizedY) - boxHeight / 2f
        val minX = mediaBox.lowerLeftX + marginX
        val maxX = mediaBox.lowerLeftX + mediaBox.width - boxWidth - marginX
        val minY = mediaBox.lowerLeftY + marginY
        val maxY = mediaBox.lowerLeftY + mediaBox.height - boxHeight - marginY
        // When maxX is below minX, clamping would need an empty range, so the box is centred
        // instead; it may then extend past the page edges.
        val x = if (maxX >= minX) unclampedX.coerceIn(minX, maxX) else mediaBox.lowerLeftX + (mediaBox.width - boxWidth) / 2f
        val y = if (maxY >= minY) unclampedY.coerceIn(minY, maxY) else mediaBox.lowerLeftY + (mediaBox.height - boxHeight) / 2f
        return x to y
    }

    /**
     * Uses only the regular font list, with Helvetica Bold as the fallback; the fallback is not
     * checked against the text.
     */
    private fun loadWatermarkFont(target: PDDocument, sampleText: String): PDFont =
        loadFirstAvailableFont(
            document = target,
            fontPaths = SYSTEM_FONT_PATHS,
            fallback = PDType1Font.HELVETICA_BOLD,
            sampleText = sampleText
        )

    /**
     * Tries style-specific files first and then the regular list, so an unstyled CJK-capable font
     * is preferred over Helvetica when no styled file can encode the text.
     */
    private fun loadOverlayFont(
        target: PDDocument,
        isBold: Boolean,
        isItalic: Boolean,
        sampleText: String
    ): PDFont {
        val styledPaths = when {
            isBold && isItalic -> SYSTEM_BOLD_ITALIC_FONT_PATHS
            isBold -> SYSTEM_BOLD_FONT_PATHS
            isItalic -> SYSTEM_ITALIC_FONT_PATHS
            else -> SYSTEM_FONT_PATHS
        }
        val fallback = when {
            isBold && isItalic -> PDType1Font.HELVETICA_BOLD_OBLIQUE
            isBold -> PDType1Font.HELVETICA_BOLD
            isItalic -> PDType1Font.HELVETICA_OBLIQUE
            else -> PDType1Font.HELVETICA
        }
        // Concatenating the lists can repeat paths; loadFirstAvailableFont removes duplicates
        // before trying them.
        return loadFirstAvailableFont(
            document = target,
            fontPaths = styledPaths + SYSTEM_FONT_PATHS,
            fallback = fallback,
            sampleText = sampleText
        )
    }

    /**
     * Returns the first font file, in list order, that exists, loads and can encode a sample of
     * the text; otherwise it returns the fallback. Load errors are swallowed so the next path is
     * tried.
     */
    private fun loadFirstAvailableFont(
        document: PDDocument,
        fontPaths: List<String>,
        fallback: PDFont,
        sampleText: String
    ): PDFont {
        // distinct keeps the first occurrence, so list order still decides priority.
        fontPaths.distinct().forEach { path ->
            val file = File(path)
            if (!file.exists() || !file.isFile) return@forEach
            // .ttc collections need per-face loading; every other file is loaded directly as a
            // Type 0 font.
            val font = if (file.extension.equals("ttc", ignoreCase = true)) {
                runCatching { loadFirstFontFromCollection(document, file, sampleText) }.getOrNull()
            } else {
                runCatching { PDType0Font.load(document, file) }
                    .getOrNull()
                    ?.takeIf { candidate -> candidate.canEncodeSample(sampleText) }
            }
            // Returns at the first success, so later paths are never opened.
            if (font != null) return font
        }
        // The fallback may lack glyphs for the text; callers pass the output through
        // sanitizeForEncoding.
        return fallback
    }

    /**
     * Walks the faces of a TrueType collection and keeps the first one that both loads as an
     * embedded subset and encodes the sample; null when none does.
     */
    private fun loadFirstFontFromCollection(
        document: PDDocument,
        fontFile: File,
        sampleText: String
    ): PDFont? {
        // processAllFonts visits every face; the null check skips loading once a face has been
        // accepted.
        var loadedFont: PDFont? = null
        // Read into memory: the subset is made when the document is saved, after the collection
        // is closed.
        TrueTypeCollection(fontFile.inputStream()).use { collection ->
            collection.processAllFonts { ttfFont ->
                if (loadedFont == null) {
                    loadedFont = runCatching {
                        PDType0Font.load(document, ttfFont, true)
                    }.getOrNull()?.takeIf { font -> font.canEncodeSample(sampleText) }
                }
            }
        }
        return loadedFont
    }

    /**
     * Both encoding and width measurement must succeed; either can fail on a font that lacks a
     * glyph.
     */
    private fun PDFont.canEncodeSample(text: String): Boolean {
        val sample = text.encodingSample()
        return runCatching {
            encode(sample)
            getStringWidth(sample)
        }.isSuccess
    }

    // Replaces characters the font cannot encode with "?" (or drops them).
    private fun PDFont.sanitizeForEncoding(text: String): String {
        // Blank text is returned untouched, and text that encodes as a whole is returned without
        // per-character work.
        if (text.isBlank()) return text
        // The whole-string check is tried first so the common case costs one encode call.
        if (runCatching { encode(text) }.isSuccess) return text
        return buildString(text.length) {
            var i = 0
            // Steps by code point so a surrogate pair is tested and copied as one character.
            while (i < text.length) {
                val codePoint = text.codePointAt(i)
                val chars = Character.toChars(codePoint)
                val sample = String(chars)
                // Order of preference: the character itself, a literal space, a question mark, or
                // nothing.
                val replacement = when {
                    runCatching { encode(sample) }.isSuccess -> sample
                    codePoint == ' '.code -> " "
                    runCatching { encode("?") }.isSuccess -> "?"
                    else -> ""
                }
                append(replacement)
                i += Character.charCount(codePoint)
            }
        }
    }

    /**
     * Builds a short sample from the first characters of toPdfText, up to 64 UTF-16 units; a
     * supplementary character adds 2. Blank input gives "A", so a font is always tested on
     * something.
     */
    private fun String.encodingSample(): String {
        val clean = toPdfText()
        if (clean.isBlank()) return "A"
        return buildString {
            var i = 0
            // length here is the builder's length, so the loop may go one unit past 64 when it
            // appends a surrogate pair.
            while (i < clean.length && length < FONT_VALIDATION_SAMPLE_CHARS) {
                val codePoint = clean.codePointAt(i)
                appendCodePoint(codePoint)
                i += Character.charCount(codePoint)
            }
        }.takeIf { it.isNotBlank() } ?: "A"
    }

    /**
     * Opens a PDF from a file URI, a plain path or a content URI; the caller must close the
     * returned document.
     */
    private fun openPdfDocument(uriString: String): PDDocument {
        // PdfBox keeps up to 24 MiB in memory and spills the rest to files in the cache scratch
        // directory.
        val memorySetting = MemoryUsageSetting
            .setupMixed(PDFBOX_MAX_MAIN_MEMORY_BYTES)
            .setTempDir(pdfBoxScratchDir())
        val uri = Uri.parse(uriString)
        if (uri.scheme == "file") {
            val path = uri.path ?: throw IOException("无法打开 PDF 文件")
            return PDDocument.load(File(path), memorySetting)
        }
        // A string with no scheme is tried as a file path; if that file does not exist, it still
        // falls through to the resolver.
        if (uri.scheme.isNullOrBlank()) {
            val file = File(uriString)
            if (file.exists()) {
                return PDDocument.load(file, memorySetting)
            }
        }
        // The stream is closed by use after PdfBox has read it.
        val input = contentResolver.openInputStream(uri)
            ?: throw IOException("无法打开 PDF 文件")
        return input.use { PDDocument.load(it, memorySetting) }
    }

    /**
     * Decodes an image in two passes: first its size only, then the pixels downsampled so neither
     * side exceeds MAX_IMAGE_PAGE_SIZE. The returned bitmap must be recycled by the caller.
     */
    private fun decodeSampledBitmap(uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds the call returns no bitmap and only fills outWidth and
        // outHeight.
        decodeImage(uri, bounds)
        // A source that cannot be read leaves the bounds at zero or below, which fails here before
        // the full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("图片尺寸无效")
        val options = BitmapFactory.Options().apply {
            // For example, an 8000 x 6000 image gets a sample size of 4 and decodes to about 2000
            // x 1500.
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return decodeImage(uri, options) ?: throw IOException("无法读取图片")
    }

    /**
     * Returns null when a file URI has no path or the resolver gives no stream.
     */
    private fun decodeImage(uri: Uri, options: BitmapFactory.Options): Bitmap? {
        return if (uri.scheme == "file") {
            val path = uri.path ?: return null
            BitmapFactory.decodeFile(path, options)
        } else {
            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }
    }

    /**
     * Doubles the sample size until both rounded-up sides fit in 3600. For 8000 x 6000: 1 gives
     * 8000, 2 gives 4000 and 3000, 4 gives 2000 and 1500, so the result is 4.
     */
    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (
            ceil(width / sampleSize.toDouble()).toInt() > MAX_IMAGE_PAGE_SIZE ||
            ceil(height / sampleSize.toDouble()).toInt() > MAX_IMAGE_PAGE_SIZE
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Throws IllegalArgumentException for any index outside 0..numberOfPages-1, which an empty
     * document fails for every index.
     */
    internal fun requirePageIndex(document: PDDocument, pageIndex: Int) {
        require(pageIndex in 0 until document.numberOfPages) { "页码超出范围" }
    }

    /**
     * Maps any angle into 0..359; for example, -90 gives 270 and 450 gives 90.
     */
    private fun normalizeRotation(rotation: Int): Int =
        ((rotation % 360) + 360) % 360

    /**
     * Returns a not-yet-existing file in the app's files directory named
     * title_suffix_timestamp.pdf. If that name is taken it adds _1, _2 and so on. Example:
     * "Report.v2.pdf" with suffix "edited" gives Report.v2_edited_20240101_120000.pdf. Only
     * existence is checked; the file is not created here.
     */
    internal fun createOutputFile(sourceTitle: String, suffix: String): File {
        // Drops only the last extension, falls back to a default base when the title is blank, and
        // replaces characters that file systems reject with underscores.
        val safeBase = sourceTitle.substringBeforeLast('.').ifBlank { "ShinPDF" }
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val timestamp = synchronized(fileNameFormatter) { fileNameFormatter.format(Date()) }
        var index = 0
        while (true) {
            // The timestamp has one-second resolution, so two saves in the same second get
            // numbered suffixes.
            val fileName = if (index == 0) {
                "${safeBase}_${suffix}_$timestamp.pdf"
            } else {
                "${safeBase}_${suffix}_${timestamp}_$index.pdf"
            }
            val candidate = File(appContext.filesDir, fileName)
            // The loop ends at the first free name; it only goes on while files with the higher
            // numbers already exist.
            if (!candidate.exists()) return candidate
            index++
        }
    }

    /**
     * Calls mkdirs on every use so the scratch directory is present even after the cache has been
     * cleared.
     */
    private fun pdfBoxScratchDir(): File =
        File(appContext.cacheDir, PDFBOX_EDIT_SCRATCH_DIR).apply {
            mkdirs()
        }

    /**
     * A rectangle in PDF user space with x, y as its lower-left corner.
     */
    private data class MediaBoxRect(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float
    )

    private companion object {
        const val MAX_WATERMARK_CHARS = 48
        const val MAX_INLINE_EDIT_CHARS = 96
        /**
         * Serves as the source render width, the width cap for image-page rasters, and the pixel
         * divisor when flattened source pages are sized in points.
         */
        const val EDIT_RENDER_WIDTH_PX = 2200
        /**
         * Blank rasters are 1240 x 1754 px, an aspect ratio of about 1.41, and are then stretched
         * to the reference box.
         */
        const val EDIT_BLANK_WIDTH_PX = 1240
        const val EDIT_BLANK_HEIGHT_PX = 1754
        const val TEXT_OVERLAY_PADDING = 10f
        const val TEXT_OVERLAY_MARGIN = 48f
        const val TEXT_OVERLAY_LINE_CHARS = 24
        const val MAX_TEXT_OVERLAY_LINES = 5
        const val IMAGE_QUALITY = 0.9f
        /**
         * The largest side, in pixels, that decodeSampledBitmap allows before it halves the image
         * again.
         */
        const val MAX_IMAGE_PAGE_SIZE = 3600
        const val FONT_VALIDATION_SAMPLE_CHARS = 64
        /**
         * 24 MiB of PdfBox buffers stay in memory; anything larger spills into the scratch
         * directory.
         */
        const val PDFBOX_MAX_MAIN_MEMORY_BYTES = 24L * 1024L * 1024L
        const val PDFBOX_EDIT_SCRATCH_DIR = "pdfbox_edit_scratch"
        /**
         * Tried in this order: CJK-capable fonts come first so Chinese text finds glyphs before
         * the Latin-only fonts are tried.
         */
        val SYSTEM_FONT_PATHS = listOf(
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansHans-Regular.otf",
            "/system/fonts/DroidSansFallback.ttf",
            "/system/fonts/NotoSans-Regular.ttf",
            "/system/fonts/Roboto-Regular.ttf"
        )
        val SYSTEM_BOLD_FONT_PATHS = listOf(
            "/system/fonts/NotoSansCJK-Bold.ttc",
            "/system/fonts/NotoSansSC-Bold.otf",
            "/system/fonts/NotoSansHans-Bold.otf",
            "/system/fonts/NotoSans-Bold.ttf",
            "/system/fonts/Roboto-Bold.ttf"
        )
        val SYSTEM_ITALIC_FONT_PATHS = listOf(
            "/system/fonts/NotoSans-Italic.ttf",
            "/system/fonts/Roboto-Italic.ttf"
        )
        val SYSTEM_BOLD_ITALIC_FONT_PATHS = listOf(
            "/system/fonts/NotoSans-BoldItalic.ttf",
            "/system/fonts/Roboto-BoldItalic.ttf"
        )
        /**
         * Shared, preconfigured paints for the raster overlays; they are only read, never
         * reconfigured, during drawing.
         */
        val BITMAP_PAINT = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val WHITE_PAINT = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        val HIGHLIGHT_PAINT = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 255, 235, 120)
            style = Paint.Style.FILL
        }
        val NOTE_PAINT = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(235, 232, 240, 254)
            style = Paint.Style.FILL
        }
        val ANNOTATION_LINE_PAINT = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(37, 110, 168)
            strokeWidth = 4f
            strokeCap = Paint.Cap.ROUND
        }
        /**
         * SimpleDateFormat is not thread-safe, and this instance is shared by every call, so each
         * use holds its lock.
         */
        val fileNameFormatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    }
}
