/*
 * Tests scan to PDF under Robolectric in the zh-rCN locale, so the texts and error message checked
 * are the Chinese strings. The view-model tests write a solid-colour image under
 * cacheDir/scan_images and hand it to startPreviewImage. They then edit, confirm, reorder and turn
 * the captures into a PDF, checking the stored document and its rendered pages through the
 * container. The last test drives MainActivity's UI instead, with takePicture copying the file
 * that the camera.picture system property names.
 */
package com.drataza.shinpdfreader.ui.scan

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.MainActivity
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.imageFile
import com.drataza.shinpdfreader.testing.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Scan to PDF through ScanViewModel as its Factory builds it, and through ScanRoute's camera. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class ScanTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val container = AppContainer(context)
    private val viewModel = ScanViewModel.Factory(container).create(ScanViewModel::class.java)

    private fun state(condition: (ScanUiState) -> Boolean) = awaitValue({ viewModel.uiState.value }, condition = condition)

    /**
     * Each capture is one solid colour, so a PDF page can later be told apart by sampling one
     * pixel.
     */
    private fun capture(name: String, width: Int, height: Int, color: Int) {
        val file = File(context.cacheDir, "scan_images/$name").apply { parentFile!!.mkdirs() }
        imageFile(file, width, height, color)
        viewModel.startPreviewImage(Uri.fromFile(file), file)
    }

    @Test
    fun twoEditedReorderedCapturesBecomeATwoPagePdf() {
        capture("a.png", 400, 200, Color.RED)
        viewModel.rotatePreviewImage()
        viewModel.confirmPreviewImage() // refused while the rotation runs, as it replaces this file
        // Rotating writes a new file, so the wait ends once the preview path no longer ends in
        // a.png; the confirm after it is the one that takes.
        state { !it.isProcessing && it.capturedPreviewPath?.endsWith("a.png") == false }
        viewModel.confirmPreviewImage()
        capture("b.png", 300, 300, Color.BLUE)
        viewModel.startCropMode()
        viewModel.applyCropToPreview()
        // Cropping with no bounds set must still write a new file and return to PREVIEW mode
        // before the confirm.
        state { !it.isProcessing && it.editingMode == ScanEditingMode.PREVIEW && it.capturedPreviewPath?.endsWith("b.png") == false }
        viewModel.confirmPreviewImage()
        // Moving the blue capture from index 1 to 0 makes the page order blue, then red.
        viewModel.movePendingImage(1, 0)

        viewModel.createPdfFromCapturedImages()
        state { it.showQualityDialog }
        viewModel.confirmPdfQuality(PdfImageQuality.ORIGINAL)
        viewModel.deleteLastImage() // refused while the PDF is being made from it

        state { it.isPdfCompleted }
        // The newest document by importedAt is taken, since the library may already hold others.
        val document = runBlocking { container.observeDocumentsUseCase().first() }.maxBy { it.importedAt }
        assertEquals(2, document.pageCount)
        // Each page is rendered with 200 as the size argument and sampled at x 100, half its
        // height.
        val pages = (0..1).map { runBlocking { container.pdfService.renderPage(Uri.parse(document.uri), it, 200) } }
        assertEquals(Color.BLUE, dominant(pages[0].getPixel(100, pages[0].height / 2)))
        assertEquals(Color.RED, dominant(pages[1].getPixel(100, pages[1].height / 2)))
        // The red capture was 400 by 200, so a page taller than wide shows the rotation reached
        // the PDF.
        assertEquals(true, pages[1].height > pages[1].width)
    }

    /** The pure colour a pixel is closest to, as JPEG pages shift colours slightly. */
    private fun dominant(pixel: Int): Int = when (maxOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel))) {
        // Ties go to the earlier branch: a red equal to the largest channel gives RED even if blue
        // equals it too, and GREEN comes only when green alone leads; (30, 40, 220) gives BLUE.
        Color.red(pixel) -> Color.RED
        Color.blue(pixel) -> Color.BLUE
        else -> Color.GREEN
    }

    @Test
    fun deleteLatestRemovesTheLastCapture() {
        capture("one.png", 100, 100, Color.GREEN)
        viewModel.confirmPreviewImage()
        capture("two.png", 100, 100, Color.GREEN)
        viewModel.confirmPreviewImage()
        // The last capture's file is kept to check it is removed from disk, not just from the
        // list.
        val last = File(state { it.pendingImages.size == 2 }.pendingImages.last().filePath)

        viewModel.deleteLastImage()

        assertEquals(1, viewModel.uiState.value.pendingImages.size)
        assertFalse(last.exists())
    }

    @Test
    fun generatingWithNoPicturesIsRefused() {
        viewModel.createPdfFromCapturedImages()

        assertEquals("请先拍照", viewModel.uiState.value.errorMessage)
    }

    @Test
    fun scanRouteTakesTwoPicturesWithTheCameraStandInAndAddsADocument() {
        val picture = imageFile(folder.newFile("camera.png"), 240, 320, Color.DKGRAY)
        // Under ShadowImageCapture, takePicture copies the file this property names. CAMERA is
        // granted so the route may use the camera.
        System.setProperty("camera.picture", picture.path!!)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        val waitFor = { text: String -> compose.waitForText(text, 30_000) }

        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            waitFor("扫描转 PDF")
            compose.onNodeWithText("扫描转 PDF").performClick()
            repeat(2) {
                waitFor("拍照")
                compose.onNodeWithText("拍照").performClick()
                waitFor("使用此图")
                compose.onNodeWithText("使用此图").performClick()
            }
            // The live preview cannot start here (no camera), and its snackbar covers the bottom
            // row until it goes.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("相机启动失败").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("图片转 PDF").performScrollTo().performClick()
            // Choosing 均衡 in the quality dialog makes the PDF; the test then waits up to 30 000 ms
            // for 文档库.
            waitFor("均衡")
            compose.onNodeWithText("均衡").performClick()
            waitFor("文档库")
        }

        val added = runBlocking { container.observeDocumentsUseCase().first() }
        // The library must hold exactly one document, with one page per picture.
        assertEquals(listOf(2), added.map { it.pageCount })
    }
}
