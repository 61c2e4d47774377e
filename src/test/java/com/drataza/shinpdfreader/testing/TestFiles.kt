package com.drataza.shinpdfreader.testing

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.core.common.AppContainer
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A PNG of one colour, written to a file the test owns. */
fun imageFile(file: File, width: Int, height: Int, color: Int): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    // PNG is lossless, so compress ignores the quality value of 100.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** A PDF of its own in folder, one page per image, made by the app's images-to-PDF service. */
fun pdfFile(container: AppContainer, folder: File, pages: Int): Uri = runBlocking {
    // Page n is 200 + 10n px wide (210, 220, ...), so no two pages share a size. pages = 0 passes
    // an empty image list.
    val images = (1..pages).map { imageFile(File(folder, "page$it.png"), 200 + it * 10, 300, 0xFF336699.toInt()) }
    val created = File(container.pdfCreationService.createPdfFromImages(images).filePath)
    // The copy is named after folder, so PDFs made in different folders never share a name. copyTo
    // does not overwrite, so a second call with the same folder throws.
    Uri.fromFile(created.copyTo(File(folder, "document-${folder.name}.pdf")).also { created.delete() })
}

/** A PDF of white A4 pages, each with its line of real text (none for a blank line). */
fun textPdf(folder: File, lines: List<String>): Uri {
    // PDFBox on Android must be initialised with a context before use. The call repeats on every
    // call to textPdf.
    PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
    // nanoTime keeps several PDFs written to one folder apart.
    val file = File(folder, "text-${System.nanoTime()}.pdf")
    PDDocument().use { pdf ->
        lines.forEach { line ->
            val page = PDPage(PDRectangle.A4)
            pdf.addPage(page)
            // A blank line gets no content stream, so its page carries no text at all.
            if (line.isNotEmpty()) PDPageContentStream(pdf, page).use { content ->
                content.beginText()
                content.setFont(PDType1Font.HELVETICA, 28f)
                // Offsets are in points from the bottom-left of the 595 x 842 pt page. The
                // baseline sits one inch in and 842 - 700 = 142 pt below the top.
                content.newLineAtOffset(72f, 700f)
                content.showText(line)
                content.endText()
            }
        }
        pdf.save(file)
    }
    return Uri.fromFile(file)
}

/** Runs the main looper until the condition holds (work on other threads included), or fails. */
fun <T> awaitValue(read: () -> T, timeoutMs: Long = 15_000, condition: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs whatever has been posted to the main looper, including callbacks that other
        // threads post there.
        shadowOf(Looper.getMainLooper()).idle()
        val value = read()
        if (condition(value)) return value
        // The condition is always read once before the deadline is checked, so even a zero timeout
        // reads once.
        check(System.currentTimeMillis() < deadline) { "timed out waiting; last value: $value" }
        // The pause lets background threads make progress between idles.
        Thread.sleep(20)
    }
}

/** Waits until some node on screen shows the text. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
