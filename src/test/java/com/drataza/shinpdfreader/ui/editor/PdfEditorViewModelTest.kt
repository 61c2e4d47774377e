/*
 * Drives PdfEditorViewModel through page operations, drawn elements, replacement of a page's own
 * text, and the guard against deleting the only page. Each test writes a fresh text PDF, registers
 * it with AppContainer and opens an editor on it by document id. Tests that edit save through
 * saved(), which reads the new Document back from the container once the view model reports its
 * id. Each result is then checked by page count or by counting dark pixels in a rendered page.
 * awaitValue runs the main looper between reads, so the view model's background loading and saving
 * finish before each assertion.
 */
package com.drataza.shinpdfreader.ui.editor

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.pdf.PdfEditAnnotationType
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.imageFile
import com.drataza.shinpdfreader.testing.textPdf
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor's jobs through PdfEditorViewModel as its Factory builds it, each saved as a new PDF. */
@RunWith(RobolectricTestRunner::class)
class PdfEditorViewModelTest {
    /**
     * Each test gets a new temporary folder for its PDFs and images, removed when the test ends.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * The editor's Factory looks documents up in this container, so textDocument stores each
     * document here before editor() opens it.
     */
    private val container = AppContainer(ApplicationProvider.getApplicationContext())

    /** A PDF of white A4 pages, the first with a line of real text on it. */
    private fun textDocument(pages: Int): Document = runBlocking {
        // The first page carries the text and the others get empty lines, which textPdf leaves
        // blank. For example, pages = 2 gives ["Original words", ""]. pages below 1 makes List
        // throw.
        val uri = textPdf(folder.root, listOf("Original words") + List(pages - 1) { "" })
        // Title is the file name from the uri, and the page count is the requested number. The
        // document is stored through addDocumentUseCase before returning, so the editor can find
        // it by id.
        Document(UUID.randomUUID().toString(), uri.lastPathSegment!!, uri.toString(), pages, 0, 1L, null, null, "NONE")
            .also { container.addDocumentUseCase(it) }
    }

    private fun editor(document: Document): PdfEditorViewModel {
        val viewModel = PdfEditorViewModel.Factory(document.id, container).create(PdfEditorViewModel::class.java)
        // Ready means no job is running, a preview bitmap exists and none is loading. Edits sent
        // earlier would act on a page not yet loaded.
        awaitValue({ viewModel.uiState.value }) { !it.isProcessing && it.previewBitmap != null && !it.isPreviewLoading }
        return viewModel
    }

    private fun PdfEditorViewModel.saved(): Document {
        saveEditedCopy()
        // The save gets a 60 s wait instead of the default 15 s. The id must be set and processing
        // over, and the !! calls throw if the id or the stored document is missing.
        val id = awaitValue({ uiState.value }, timeoutMs = 60_000) { it.lastEditedDocumentId != null && !it.isProcessing }.lastEditedDocumentId!!
        return runBlocking { container.getDocumentUseCase(id)!! }
    }

    private fun render(document: Document, page: Int): Bitmap =
        runBlocking { container.pdfService.renderPage(Uri.parse(document.uri), page, 400) }

    /**
     * Counts pixels darker than near-white paper.
     */
    private fun Bitmap.darkPixels(): Int {
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        // The red, green and blue values sum to 765 for pure white. Black (0) counts, but mid-grey
        // at 200 per channel (600) does not, so blank paper adds nothing and text or images do.
        return pixels.count { Color.red(it) + Color.green(it) + Color.blue(it) < 600 }
    }

    @Test
    fun pageOperationsShowInTheSavedCopy() {
        // Starts with two pages: one with text, one blank.
        val viewModel = editor(textDocument(pages = 2))

        // Page count runs 2 → 3 (duplicate) → 4 (blank) → 3 (delete), then rotate and move keep it
        // at 3, and the image page brings it to 4, as asserted below.
        viewModel.duplicateCurrentPage()
        viewModel.insertBlankPageAfterCurrent()
        viewModel.deleteCurrentPage()
        viewModel.rotateCurrentPageRight()
        viewModel.moveCurrentPageDown()
        viewModel.insertImagePageAfterCurrent(imageFile(folder.newFile("p.png"), 300, 100, Color.BLUE))

        // Recorded before the save so the refused edit below can be shown to leave the count
        // unchanged.
        val pending = viewModel.uiState.value.pendingEditCount
        viewModel.saveEditedCopy()
        // While the save runs an edit is refused, as the save's success would replace it unsaved.
        viewModel.insertBlankPageAfterCurrent()
        assertEquals(pending, viewModel.uiState.value.pendingEditCount)
        val saved = viewModel.saved()
        assertEquals(4, saved.pageCount)
        assertEquals(4, runBlocking { container.pdfService.getPageCount(Uri.parse(saved.uri)) })
        // A page counts as landscape when it renders wider than tall. That should hold for the
        // rotated page and for the 300×100 image page.
        val rotated = (0 until 4).map { render(saved, it) }.count { it.width > it.height }
        assertTrue("a landscape page for the rotated one and the image page", rotated >= 2)
    }

    @Test
    fun addedElementsAreDrawnIntoTheSavedPage() {
        val document = textDocument(pages = 2)
        val viewModel = editor(document)
        viewModel.nextPage()
        // nextPage only starts the change, so the test waits for page 1 and its preview before
        // taking the baseline.
        awaitValue({ viewModel.uiState.value }) { it.currentPage == 1 && !it.isPreviewLoading }
        // Baseline dark pixels of the blank second page in the original file.
        val blank = render(document, 1).darkPixels()

        // Each anchor, given as fractions of the page, places the element added right after it.
        viewModel.updateEditAnchor(0.3f, 0.2f)
        viewModel.addTextOverlay("Boxed text", eraseBackground = true)
        viewModel.updateEditAnchor(0.5f, 0.5f)
        viewModel.addTextWatermark("DRAFT")
        viewModel.updateEditAnchor(0.3f, 0.7f)
        viewModel.addAnnotation(PdfEditAnnotationType.STRIKEOUT)
        viewModel.updateEditAnchor(0.6f, 0.8f)
        viewModel.addNote("A note")
        viewModel.updateEditAnchor(0.8f, 0.3f)
        viewModel.addImageOverlay(imageFile(folder.newFile("o.png"), 80, 80, Color.BLACK))
        // Five additions, each counted as one pending edit.
        assertEquals(5, viewModel.uiState.value.pendingEditCount)

        val saved = viewModel.saved()
        assertEquals(2, saved.pageCount)
        // The saved page must gain more than 500 dark pixels over the blank baseline from the
        // drawn elements.
        assertTrue(render(saved, 1).darkPixels() > blank + 500)
    }

    @Test
    fun anOriginalTextBlockIsReplaced() {
        val document = textDocument(pages = 2)
        val viewModel = editor(document)
        viewModel.selectMode(PdfEditorMode.TEXT)
        // TEXT mode loads the current page's native text blocks. The first one holds "Original
        // words", and its bounds are reused for taps.
        val block = awaitValue({ viewModel.uiState.value }) { it.nativeTextBlocks.isNotEmpty() }.nativeTextBlocks.first()
        // On the blank second page, while its preview still renders, the first page's text is not picked.
        viewModel.nextPage()
        // Taps the centre of the first page's block while the second page is current.
        viewModel.handlePreviewTap((block.left + block.right) / 2, (block.top + block.bottom) / 2)
        assertEquals(null, viewModel.uiState.value.selectedNativeText)
        // Back on page 0, the test waits until its blocks are loaded again before tapping.
        viewModel.previousPage()
        awaitValue({ viewModel.uiState.value }) { it.currentPage == 0 && it.nativeTextBlocks.isNotEmpty() }

        viewModel.handlePreviewTap((block.left + block.right) / 2, (block.top + block.bottom) / 2)
        // The tap now selects the block, and its text matches the PDF's line apart from
        // surrounding spaces.
        assertEquals("Original words", viewModel.uiState.value.selectedNativeTextValue?.trim())
        viewModel.updateSelectedNativeText("Replaced")

        val saved = viewModel.saved()
        val before = render(document, 0)
        val after = render(saved, 0)
        // Replacing the text changes which pixels are dark on the saved first page.
        assertTrue(before.darkPixels() != after.darkPixels())
    }

    @Test
    fun theOnlyPageCannotBeDeleted() {
        val viewModel = editor(textDocument(pages = 1))

        // The only page cannot be removed, so the call sets an error message and leaves the page
        // count at 1.
        viewModel.deleteCurrentPage()

        assertEquals("PDF 至少需要保留一页", viewModel.uiState.value.errorMessage)
        assertEquals(1, viewModel.uiState.value.pageCount)
    }
}
