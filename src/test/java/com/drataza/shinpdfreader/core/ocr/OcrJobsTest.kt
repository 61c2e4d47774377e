/*
 * Tests OCR on PDFs made at run time, through AppContainer's services and WorkManager-backed batch
 * OCR. printedDocument turns images of printed text into a PDF with the app's own creation service
 * and registers it. chineseThenLatinDocument writes a two-page PDF with PDFBox directly. status
 * polls the stored Document until a condition holds, which is how the tests wait on background OCR
 * work.
 */
package com.drataza.shinpdfreader.core.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.OcrStatus
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.ui.home.HomeViewModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.fontbox.ttf.TrueTypeCollection
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OCR jobs: a page's words, full-document OCR through WorkManager, cancel, searchable PDF. */
@RunWith(RobolectricTestRunner::class)
class OcrJobsTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())

    /** A white page image with the words printed large in black. */
    private fun printedPage(words: String): File {
        // A 1200 by 400 image with 110 px black text at baseline 220 keeps the words large on a
        // plain white field for recognition.
        val bitmap = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        Canvas(bitmap).drawText(words, 60f, 220f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 110f; color = Color.BLACK })
        return folder.newFile("${UUID.randomUUID()}.png").also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun printedDocument(vararg pages: String): Document = runBlocking {
        val created = container.pdfCreationService.createPdfFromImages(pages.map { android.net.Uri.fromFile(printedPage(it)) })
        // The created PDF is copied into the temporary folder and the original deleted, so the
        // rule's cleanup removes it.
        val pdf = File(created.filePath).let { it.copyTo(folder.newFile("${UUID.randomUUID()}.pdf"), true).also { _ -> it.delete() } }
        // Positional arguments: id, file name as title, file Uri, one page per image, last read
        // page 0, imported at 1, no opened time or thumbnail, status NONE.
        Document(UUID.randomUUID().toString(), pdf.name, android.net.Uri.fromFile(pdf).toString(), pages.size, 0, 1L, null, null, OcrStatus.NONE)
            .also { container.addDocumentUseCase(it) }
    }

    /** A two-page PDF: Chinese words in the CJK font of /system/fonts, then Latin words. */
    private fun chineseThenLatinDocument(): Document {
        // PDFBox needs its resources loaded from the Android context before fonts or documents are
        // used.
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
        val file = folder.newFile("${UUID.randomUUID()}.pdf")
        // The font collection is opened from the system font path, so a missing file fails the
        // test here.
        TrueTypeCollection(File("/system/fonts/NotoSansCJK-Regular.ttc")).use { collection -> PDDocument().use { pdf ->
            var cjkFont: PDFont? = null
            // processAllFonts visits every font in the collection, but only the first is loaded
            // into the document, with subsetting on.
            collection.processAllFonts { if (cjkFont == null) cjkFont = PDType0Font.load(pdf, it, true) }
            val fonts = listOf(cjkFont!!, PDType1Font.HELVETICA_BOLD)
            // zip pairs page 0 with the CJK font and page 1 with Helvetica Bold for the Latin
            // words.
            listOf("文档搜索", "BRAVO PAGE").zip(fonts).forEach { (words, font) ->
                val page = PDPage(PDRectangle(600f, 200f))
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { content ->
                    content.beginText()
                    content.setFont(font, 64f)
                    // A baseline at 40,70 on a 600 by 200 page leaves room for 64-point text.
                    content.newLineAtOffset(40f, 70f)
                    content.showText(words)
                    content.endText()
                }
            }
            pdf.save(file)
        } }
        return Document(UUID.randomUUID().toString(), file.name, android.net.Uri.fromFile(file).toString(), 2, 0, 1L, null, null, OcrStatus.NONE)
            .also { runBlocking { container.addDocumentUseCase(it) } }
    }

    /**
     * Polls the stored Document for up to 60 seconds and returns the first one meeting the
     * condition; !! fails if the row is gone.
     */
    private fun status(id: String, condition: (Document) -> Boolean) =
        awaitValue({ runBlocking { container.getDocumentUseCase(id)!! } }, timeoutMs = 60_000, condition = condition)

    @Test
    fun aRenderedPageWithPrintedWordsIsRecognized() {
        val document = printedDocument("HELLO WORLD 2026")
        // Page 0 rendered 1800 pixels wide; this bitmap is what OCR receives.
        val page = runBlocking { container.pdfService.renderPage(android.net.Uri.parse(document.uri), 0, 1800) }

        // ML Kit answers on the main thread, so the recognition waits off it while the test idles it.
        var answer: Result<OcrRecognitionResult>? = null
        // runCatching stores any failure in answer too, so the wait below ends and getOrThrow
        // rethrows it on the test thread.
        thread { answer = runCatching { runBlocking { container.ocrService.recognize(page) } }.getOrElse { Result.failure(it) } }
        val result = awaitValue({ answer }, timeoutMs = 60_000) { it != null }!!.getOrThrow()

        assertTrue(result.fullText, result.fullText.contains("HELLO") && result.fullText.contains("WORLD"))
        // The one printed line must give exactly one block whose box is non-empty and lies within
        // the page width.
        assertTrue(result.blocks.single().let { it.right > it.left && it.bottom > it.top && it.right <= page.width })
    }

    @Test
    fun fullOcrThroughWorkManagerIsStoredSearchableAndMakesASearchablePdf() {
        val document = chineseThenLatinDocument()

        // enqueue hands the document to the batch scheduler; progress and status are then seen
        // only through the stored row.
        container.batchOcrScheduler.enqueue(document.id)

        // COMPLETED is awaited first, then the progress on that same row must read 100.
        assertEquals(100, status(document.id) { it.ocrStatus == OcrStatus.COMPLETED }.ocrProgress)
        val pages = runBlocking { container.getDocumentOcrPagesUseCase(document.id) }
        assertEquals(listOf(0, 1), pages.map { it.pageIndex })
        assertTrue(pages.all { it.blocks.isNotEmpty() })
        // Filtered by document id because the search covers every stored document; BRAVO is only
        // on page index 1.
        val hits = runBlocking { container.searchOcrUseCase("BRAVO").first() }.filter { it.documentId == document.id }
        assertEquals(listOf(1), hits.map { it.pageIndex })

        val searchable = runBlocking { container.searchablePdfService.createSearchablePdf(document.id) }
        // The text layer is written with the font of /system/fonts that covers Chinese and Latin,
        // so both pages' text comes back out of the new PDF.
        val text = PDDocument.load(File(searchable.filePath)).use { PDFTextStripper().getText(it) }
        // Only the Han characters recognised on page 0 are compared, and whitespace is dropped
        // from the extracted text, so spacing differences between OCR and extraction don't matter.
        val chinese = pages.first().fullText.filter { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }
        assertTrue(pages.first().fullText, chinese.isNotEmpty())
        assertTrue(text, text.filterNot(Char::isWhitespace).contains(chinese))
        assertTrue(text, text.contains("BRAVO"))
    }

    @Test
    fun cancellingAQueuedOcrLeavesItCancelled() {
        val document = printedDocument("CHARLIE", "DELTA")
        // The Factory is called directly to get a HomeViewModel on this container, outside any
        // Activity.
        val viewModel = HomeViewModel.Factory(container).create(HomeViewModel::class.java)

        // The document is passed to startBatchOcr, then confirmStartBatchOcr starts the job, in
        // that order.
        viewModel.startBatchOcr(document)
        viewModel.confirmStartBatchOcr()
        val queued = status(document.id) { it.ocrStatus == OcrStatus.QUEUED || it.ocrStatus == OcrStatus.PROCESSING }
        // The freshly read Document is passed, so the cancel acts while OCR is queued or running.
        viewModel.cancelBatchOcr(queued)

        status(document.id) { it.ocrStatus == OcrStatus.CANCELLED }
        // After CANCELLED is seen, a one-second pause and a re-read check that no later worker
        // step overwrites it.
        Thread.sleep(1_000)
        assertEquals(OcrStatus.CANCELLED, status(document.id) { true }.ocrStatus)
    }
}
