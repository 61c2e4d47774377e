/*
 * Builds a new PDF in which every page of a stored document is rasterized to a JPEG and overlaid
 * with invisible text taken from saved OCR blocks, so an image-only document becomes searchable.
 * createSearchablePdf loads the source record and its OCR pages, opens the source file with
 * PdfRenderer, renders each page to a bitmap and passes it, with that page's OCR, to
 * appendSearchablePage, which draws the image and then the hidden text layer. One PDDocument is
 * shared by all page appends and owns the loaded font, so it must stay open until it is saved.
 * After saving, the new file gets a thumbnail, a Document record and copies of the OCR rows under
 * a new id.
 */
package com.drataza.shinpdfreader.core.pdf

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor

import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.OcrTextBlock
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.domain.repository.DocumentRepository
import com.drataza.shinpdfreader.domain.repository.OcrRepository
import com.tom_roush.fontbox.ttf.TrueTypeCollection
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class SearchablePdfService(
    context: Context,
    private val documentRepository: DocumentRepository,
    private val ocrRepository: OcrRepository,
    private val thumbnailCache: ThumbnailCache,
    private val pdfService: PdfService
) {
    private val appContext = context.applicationContext
    private val contentResolver: ContentResolver = appContext.contentResolver

    /**
     * Runs on the IO dispatcher. It throws IllegalArgumentException when the document is unknown
     * and IllegalStateException when no OCR page has any non-blank block.
     */
    suspend fun createSearchablePdf(documentId: String): SearchablePdfResult = withContext(Dispatchers.IO) {
        // PDFBox on Android must be initialized with a context before fonts and resources are
        // loaded, so it is called on every export.
        PDFBoxResourceLoader.init(appContext)

        val sourceDocument = documentRepository.getDocument(documentId)
            ?: throw IllegalArgumentException("文档不存在")
        // A page counts only if at least one block has non-blank text; source pages outside this
        // list still get their image but no text layer.
        val readyPages = ocrRepository.getDocumentOcrPages(documentId)
            .filter { page -> page.blocks.any { block -> block.text.isNotBlank() } }
            .sortedBy { page -> page.pageIndex }

        if (readyPages.isEmpty()) {
            throw IllegalStateException("请先执行 OCR")
        }

        // associateBy keeps the last page when two share a pageIndex.
        val pagesByIndex = readyPages.associateBy { page -> page.pageIndex }
        val sourceUri = Uri.parse(sourceDocument.uri)
        val outputFile = createOutputFile(sourceDocument.title)
        // The id is made before the thumbnail so the cache entry is keyed by the new Document's
        // id.
        val outputDocumentId = UUID.randomUUID().toString()

        val pdDocument = PDDocument()
        try {
            // The font is loaded into this PDDocument because a PDFont is only usable in the
            // document it belongs to.
            val textFont = loadSearchableTextFont(pdDocument)

            openRenderer(sourceUri) { renderer ->
                repeat(renderer.pageCount) { pageIndex ->
                    val page = renderer.openPage(pageIndex)
                    try {
                        // PdfRenderer reports page size in points; clamping to 1 keeps the new
                        // page's media box positive.
                        val pageWidth = page.width.toFloat().coerceAtLeast(1f)
                        val pageHeight = page.height.toFloat().coerceAtLeast(1f)
                        val bitmap = renderPageBitmap(page)
                        try {
                            appendSearchablePage(
                                document = pdDocument,
                                pageWidthPt = pageWidth,
                                pageHeightPt = pageHeight,
                                bitmap = bitmap,
                                pageOcr = pagesByIndex[pageIndex],
                                font = textFont
                            )
                        } finally {
                            // Recycled per page, so only one rendered bitmap is held at a time.
                            bitmap.recycle()
                        }
                    } finally {
                        page.close()
                    }
                }
            }

            pdDocument.save(outputFile)
        } catch (throwable: Throwable) {
            // Any failure, including coroutine cancellation, removes the partial output file
            // before rethrowing.
            outputFile.delete()
            throw throwable
        } finally {
            pdDocument.close()
        }

        // A thumbnail failure is swallowed and leaves thumbnailPath null instead of failing the
        // export.
        val thumbnailPath = runCatching {
            val bitmap = pdfService.renderPage(Uri.fromFile(outputFile), 0, 360)
            try {
                thumbnailCache.saveThumbnail(outputDocumentId, bitmap)
            } finally {
                bitmap.recycle()
            }
        }.getOrNull()

        // pageCount is copied from the source record, not counted from the renderer, and the OCR
        // status is marked complete because the OCR rows are copied below.
        val searchableDocument = Document(
            id = outputDocumentId,
            title = outputFile.name,
            uri = Uri.fromFile(outputFile).toString(),
            pageCount = sourceDocument.pageCount,
            lastReadPage = 0,
            importedAt = System.currentTimeMillis(),
            lastOpenedAt = null,
            thumbnailPath = thumbnailPath,
            ocrStatus = "COMPLETED",
            ocrProgress = 100
        )
        // The Document row is stored before its OCR pages, so a failure in the copy leaves a
        // document with partial OCR.
        documentRepository.addDocument(searchableDocument)
        copyOcrToDocument(readyPages, outputDocumentId)

        SearchablePdfResult(
            document = searchableDocument,
            filePath = outputFile.absolutePath
        )
    }

    /**
     * Adds exactly one page per call, sized like the source page, with the bitmap stretched over
     * the whole page.
     */
    private fun appendSearchablePage(
        document: PDDocument,
        pageWidthPt: Float,
        pageHeightPt: Float,
        bitmap: Bitmap,
        pageOcr: PageOcr?,
        font: PDFont
    ) {
        val page = PDPage(PDRectangle(pageWidthPt, pageHeightPt))
        document.addPage(page)

        PDPageContentStream(document, page).use { contentStream ->
            val image = JPEGFactory.createFromImage(document, bitmap, IMAGE_QUALITY)
            // The image is drawn first so the text layer lies on top of it.
            contentStream.drawImage(image, 0f, 0f, pageWidthPt, pageHeightPt)
            if (pageOcr != null) {
                writeInvisibleTextLayer(
                    contentStream = contentStream,
                    pageWidthPt = pageWidthPt,
                    pageHeightPt = pageHeightPt,
                    imageWidth = bitmap.width.toFloat(),
                    imageHeight = bitmap.height.toFloat(),
                    blocks = pageOcr.blocks,
                    font = font
                )
            }
        }
    }

    /**
     * Block coordinates are scaled as pixels in a top-left-origin space of imageWidth by
     * imageHeight, then flipped into PDF space, whose y axis points up.
     */
    private fun writeInvisibleTextLayer(
        contentStream: PDPageContentStream,
        pageWidthPt: Float,
        pageHeightPt: Float,
        imageWidth: Float,
        imageHeight: Float,
        blocks: List<OcrTextBlock>,
        font: PDFont
    ) {
        blocks.forEach { block ->
            val text = block.text.toPdfText()
            if (text.isBlank()) return@forEach

            // Each edge is clamped into the image and right and bottom are kept at least at left
            // and top, so a reversed or off-image box collapses to zero size and is skipped.
            val left = block.left.coerceIn(0f, imageWidth)
            val top = block.top.coerceIn(0f, imageHeight)
            val right = block.right.coerceIn(left, imageWidth)
            val bottom = block.bottom.coerceIn(top, imageHeight)
            val blockWidth = right - left
            val blockHeight = bottom - top
            if (blockWidth <= 0f || blockHeight <= 0f) return@forEach

            // Example: page 600 by 800 pt, bitmap 1800 by 2400 px, block left 180, top 240, bottom
            // 300 gives x 60 and y 800 minus 100, so 700; the 60 px height becomes 20 pt, and
            // times 0.82 gives a 16.4 pt font, with the baseline at the box bottom.
            val x = left / imageWidth * pageWidthPt
            val y = pageHeightPt - bottom / imageHeight * pageHeightPt
            // Font size is slightly smaller than the block height so glyphs stay within the box
            val fontSize = (blockHeight / imageHeight * pageHeightPt * 0.82f)
                .coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)

            // A block that fails, for example with a character the font cannot encode, is dropped;
            // endText is retried so the open text object is closed before the next block.
            runCatching {
                contentStream.beginText()
                // NEITHER means no fill and no stroke, so the glyphs are invisible but still
                // selectable and searchable.
                contentStream.setRenderingMode(RenderingMode.NEITHER)
                contentStream.setFont(font, fontSize)
                contentStream.newLineAtOffset(x, y)
                contentStream.showText(text)
                contentStream.endText()
            }.onFailure {
                runCatching { contentStream.endText() }
            }
        }
    }

    /**
     * Width is the page width times 3, capped at 1800 px, and height keeps the aspect ratio: a 612
     * by 792 pt page gives 1836, capped to 1800, and 792 times 1800 over 612 is 2329.4, rounded to
     * 2329.
     */
    private fun renderPageBitmap(page: PdfRenderer.Page): Bitmap {
        val width = min(
            MAX_RENDER_WIDTH_PX,
            max(1f, page.width.toFloat() * EXPORT_RENDER_SCALE).roundToInt()
        )
        val height = (page.height * (width.toFloat() / page.width.toFloat())).roundToInt()
            .coerceAtLeast(1)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            // Filled with white first, so areas the page leaves transparent come out white in the
            // JPEG, which has no alpha.
            eraseColor(Color.WHITE)
            page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }

    /**
     * The renderer is closed before its descriptor; if the PdfRenderer constructor throws,
     * renderer stays null and only the descriptor is closed.
     */
    private fun openRenderer(uri: Uri, block: (PdfRenderer) -> Unit) {
        val descriptor = openFileDescriptor(uri)
        var renderer: PdfRenderer? = null
        try {
            renderer = PdfRenderer(descriptor)
            block(renderer)
        } finally {
            renderer?.close()
            descriptor.close()
        }
    }

    private fun openFileDescriptor(uri: Uri): ParcelFileDescriptor {
        // file URIs, such as the files this service writes, are opened directly, while other
        // schemes go through ContentResolver, which may return null.
        return if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path ?: throw IOException("无法打开 PDF 文件"))
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            contentResolver.openFileDescriptor(uri, "r")
                ?: throw IOException("无法打开 PDF 文件")
        }
    }

    /**
     * Paths are tried in order and the first one that exists and loads wins, with CJK fonts first
     * so Chinese OCR text can be encoded; Helvetica, a standard font that is not embedded, is the
     * fallback and cannot encode CJK characters.
     */
    private fun loadSearchableTextFont(document: PDDocument): PDFont {
        SYSTEM_FONT_PATHS.forEach { path ->
            val fontFile = File(path)
            if (!fontFile.exists() || !fontFile.isFile) return@forEach
            // A .ttc file is a collection, so one font has to be taken out of it rather than
            // loaded as a single file.
            val loadedFont = if (fontFile.extension.equals("ttc", ignoreCase = true)) {
                runCatching { loadFirstFontFromCollection(document, fontFile) }.getOrNull()
            } else {
                runCatching { PDType0Font.load(document, fontFile) }.getOrNull()
            }
            if (loadedFont != null) return loadedFont
        }
        return PDType1Font.HELVETICA
    }

    /**
     * Only the first font reported by processAllFonts is kept; the rest are still iterated but
     * ignored.
     */
    private fun loadFirstFontFromCollection(document: PDDocument, fontFile: File): PDFont {
        var loadedFont: PDFont? = null
        // Read into memory: the subset is made when the document is saved, after the collection
        // is closed.
        TrueTypeCollection(fontFile.inputStream()).use { collection ->
            collection.processAllFonts { trueTypeFont ->
                if (loadedFont == null) {
                    loadedFont = PDType0Font.load(document, trueTypeFont, true)
                }
            }
        }
        return loadedFont ?: throw IOException("无法读取系统字体")
    }

    /**
     * All copies share one timestamp and get fresh ids for the page and every block, keeping
     * pageIndex and text; pages are saved one by one.
     */
    private suspend fun copyOcrToDocument(sourcePages: List<PageOcr>, targetDocumentId: String) {
        val timestamp = System.currentTimeMillis()
        sourcePages.forEach { page ->
            val copiedPage = PageOcr(
                id = UUID.randomUUID().toString(),
                documentId = targetDocumentId,
                pageIndex = page.pageIndex,
                fullText = page.fullText,
                createdAt = timestamp,
                updatedAt = timestamp,
                blocks = page.blocks.map { block ->
                    block.copy(
                        id = UUID.randomUUID().toString(),
                        documentId = targetDocumentId
                    )
                }
            )
            ocrRepository.savePageOcr(copiedPage)
        }
    }

    /**
     * For example, a title of Report.pdf gives Report_searchable.pdf, and a timestamped name when
     * that file exists; the suffix match is case-sensitive, so Report.PDF keeps its extension in
     * the base name.
     */
    private fun createOutputFile(sourceTitle: String): File {
        val baseName = sourceTitle
            .substringBeforeLast(".pdf", sourceTitle)
            .sanitizeFileName()
            .ifBlank { "ShinPDF" }
        val preferredFile = File(appContext.filesDir, "${baseName}_searchable.pdf")
        if (!preferredFile.exists()) return preferredFile

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return File(appContext.filesDir, "${baseName}_searchable_$timestamp.pdf")
    }

    private fun String.sanitizeFileName(): String {
        // Reserved path characters and control characters become underscores, then the result is
        // trimmed and cut to 80 characters, with a blank result replaced by the caller.
        return replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .take(MAX_FILE_NAME_LENGTH)
    }

    /**
     * All whitespace runs, line breaks included, collapse to one space and NUL characters are
     * removed, because showText writes a single line.
     */
    private fun String.toPdfText(): String {
        return replace(Regex("\\s+"), " ")
            .replace("\u0000", "")
            .trim()
    }

    private companion object {
        /**
         * Rendered pixels per PDF point before the width cap applies.
         */
        const val EXPORT_RENDER_SCALE = 3
        const val MAX_RENDER_WIDTH_PX = 1800
        const val IMAGE_QUALITY = 0.9f
        const val MIN_FONT_SIZE = 3f
        const val MAX_FONT_SIZE = 48f
        const val MAX_FILE_NAME_LENGTH = 80
        /**
         * Tried in list order by loadSearchableTextFont.
         */
        val SYSTEM_FONT_PATHS = listOf(
            "/system/fonts/NotoSansCJK-Regular.ttc",
            "/system/fonts/NotoSansSC-Regular.otf",
            "/system/fonts/NotoSansHans-Regular.otf",
            "/system/fonts/DroidSansFallback.ttf",
            "/system/fonts/NotoSans-Regular.ttf",
            "/system/fonts/Roboto-Regular.ttf"
        )
    }
}
