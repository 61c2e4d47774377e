/*
 * Turns two solid-colour PNGs into a PDF with the app's creation service, then reads it back
 * through pdfService to count and render its pages. Page index 1 is the 100 by 300 image; rendered
 * at width 200, its 1:3 aspect gives height 600, and the centre pixel must be blue.
 */
package com.drataza.shinpdfreader.core.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.core.common.AppContainer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Images to PDF (PdfDocument) and the PDF's pages counted and drawn again (PdfRenderer). */
@RunWith(RobolectricTestRunner::class)
class PdfCreationAndRenderingTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())

    /**
     * Writes a single-colour PNG of the given size to the temporary folder and returns its file
     * Uri.
     */
    private fun image(name: String, width: Int, height: Int, color: Int): Uri {
        val file = folder.newFile(name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun twoImagesOfDifferentSizesBecomeTwoPagesThatRenderWithTheirAspect() = runBlocking {
        val wide = image("wide.png", 300, 150, Color.RED)
        val tall = image("tall.png", 100, 300, Color.BLUE)

        val created = container.pdfCreationService.createPdfFromImages(listOf(wide, tall))

        // A PDF file begins with the bytes %PDF-, so the first five bytes must decode to that
        // header.
        assertTrue(File(created.filePath).readBytes().decodeToString(0, 5) == "%PDF-")
        assertEquals(2, container.pdfService.getPageCount(created.uri))
        val page = container.pdfService.renderPage(created.uri, 1, targetWidthPx = 200)
        assertEquals(200 to 600, page.width to page.height)
        assertEquals(Color.BLUE, page.getPixel(100, 300))
    }
}
