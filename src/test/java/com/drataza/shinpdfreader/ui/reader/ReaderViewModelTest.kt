/*
 * Tests the reader screen's view model under Robolectric against a real AppContainer, checking
 * both its uiState and what the container's use cases store. Each test stores a three-page text
 * PDF as a Document through document(), then builds the model with reader(). reader() goes through
 * the Factory with only the document id and returns once loading has ended, so the record must
 * exist before it is called. state() allows 30 000 ms for each condition it waits on.
 */
package com.drataza.shinpdfreader.ui.reader

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.textPdf
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reader's jobs through ReaderViewModel as its Factory builds it. */
@RunWith(RobolectricTestRunner::class)
class ReaderViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())

    /**
     * The page texts put "needle" on pages 1 and 2 only and "Second" on page 1 only, which the
     * search test counts on. The record's page count of 3 matches the three texts.
     */
    private fun document(lastReadPage: Int = 0, importedAt: Long = 1L): Document = runBlocking {
        val uri = textPdf(folder.root, listOf("First page words", "Second page needle", "Third page needle"))
        Document(UUID.randomUUID().toString(), "reader.pdf", uri.toString(), 3, lastReadPage, importedAt, null, null, "NONE")
            .also { container.addDocumentUseCase(it) }
    }

    /**
     * A null page leaves the start page to the view model, which the first test shows is the
     * document's lastReadPage; a given page overrides it.
     */
    private fun reader(document: Document, page: Int? = null): ReaderViewModel {
        val viewModel = ReaderViewModel.Factory(document.id, page, container).create(ReaderViewModel::class.java)
        awaitValue({ viewModel.uiState.value }) { !it.isLoading }
        return viewModel
    }

    private fun ReaderViewModel.state(condition: (ReaderUiState) -> Boolean) =
        awaitValue({ uiState.value }, timeoutMs = 30_000, condition = condition)

    @Test
    fun opensAtTheLastReadPageOrTheRequestedOne() {
        val document = document(lastReadPage = 2)

        assertEquals(2, reader(document).uiState.value.scrollRequest!!.pageIndex)
        assertEquals(1, reader(document, page = 1).uiState.value.scrollRequest!!.pageIndex)
    }

    @Test
    fun openingADocumentRecordsItWithoutTurningAPage() {
        val opened = document()
        // This second document is imported later (importedAt 2 against 1), yet the opened one must
        // head the list once its lastOpenedAt is set, though its lastReadPage stays 0.
        document(importedAt = 2L)

        reader(opened)

        val documents = awaitValue({ runBlocking { container.observeDocumentsUseCase().first() } }) {
            it.first().lastOpenedAt != null
        }
        assertEquals(opened.id, documents.first().id)
    }

    @Test
    fun visiblePagesRenderAndTheCurrentPageIsKept() {
        val document = document()
        val viewModel = reader(document)

        // Pages 1 and 2 are reported visible, so both must get bitmaps. Page 1 becomes current,
        // and jumpToPage(9), past the last index 2, must end as a scroll request to 2.
        viewModel.onVisiblePagesChanged(listOf(1, 2))
        viewModel.onVisiblePageChanged(1)
        viewModel.jumpToPage(9)

        val state = viewModel.state { it.pageBitmaps.keys.containsAll(listOf(1, 2)) }
        assertEquals(2, state.scrollRequest!!.pageIndex)
        // The current page is also written back to the stored document, whose lastReadPage must
        // become 1.
        assertEquals(1, awaitValue({ runBlocking { container.getDocumentUseCase(document.id)!! } }) { it.lastReadPage == 1 }.lastReadPage)
    }

    @Test
    fun aBookmarkIsAddedEditedAndDeleted() {
        val viewModel = reader(document())
        viewModel.onVisiblePageChanged(1)

        // The note is trimmed to "first note". The second save on the same page edits that
        // bookmark, which is why the list still holds one.
        viewModel.saveBookmark(" first note ")
        assertEquals("first note", viewModel.state { it.currentBookmark != null }.currentBookmark!!.note)
        viewModel.saveBookmark("second note")
        val edited = viewModel.state { it.currentBookmark?.note == "second note" }
        assertEquals(1, edited.bookmarks.size)

        viewModel.deleteBookmark(edited.currentBookmark!!)
        viewModel.state { it.bookmarks.isEmpty() && it.currentBookmark == null }
    }

    @Test
    fun thePageTextIsLoadedForCopying() {
        val viewModel = reader(document())
        viewModel.onVisiblePageChanged(1)

        viewModel.loadNativePageText()

        assertEquals("Second page needle", viewModel.state { it.nativePageText != null }.nativePageText!!.text)
    }

    @Test
    fun searchMovesBetweenHitsWithHighlights() {
        val viewModel = reader(document())

        // "needle" hits pages 1 and 2: the first hit is selected, scrolled to and highlighted on
        // page 1.
        viewModel.searchNativeText("needle")
        val first = viewModel.state { it.nativeTextSearchResultIndex == 0 && 1 in it.nativeTextSearchHighlights }
        assertEquals(listOf(1, 2), first.nativeTextSearchResults.map { it.pageIndex })
        assertEquals(1, first.scrollRequest!!.pageIndex)

        // Next moves the index from 0 to 1 and the scroll to page 2; previous returns to index 0
        // and highlights page 1 again.
        viewModel.nextNativeTextSearchResult()
        assertEquals(2, viewModel.state { it.nativeTextSearchResultIndex == 1 }.scrollRequest!!.pageIndex)
        viewModel.previousNativeTextSearchResult()
        assertEquals(1, viewModel.state { it.nativeTextSearchResultIndex == 0 }.nativeTextSearchHighlightPage)

        // A new search's hit on a page the old one highlighted: that page now shows the new word.
        viewModel.searchNativeText("second")
        // "second" matches "Second" regardless of case and only on page 1, whose highlights must
        // now hold just that word rather than the earlier "needle" block.
        val second = viewModel.state { it.nativeTextSearchQuery == "second" && 1 in it.nativeTextSearchHighlights }
        assertEquals("Second page needle", second.nativeTextSearchResults.single().snippet)
        assertEquals(mapOf(1 to listOf("Second")), second.nativeTextSearchHighlights.mapValues { (_, blocks) -> blocks.map { it.text } })
    }

    @Test
    fun aPageIsOcredCorrectedAndExported() {
        val viewModel = reader(document())

        viewModel.ocrCurrentPage()
        val ocr = viewModel.state { it.visibleOcrResult != null }.visibleOcrResult!!
        assertTrue(ocr.fullText, ocr.fullText.contains("First"))

        viewModel.saveOcrCorrection("Corrected text")
        viewModel.state { it.visibleOcrResult?.fullText == "Corrected text" }
        assertEquals("Corrected text", runBlocking { container.getPageOcrUseCase(ocr.documentId, 0)!!.fullText })

        val target = folder.newFile("page.txt")
        // exportOcrText only stages pendingTextExport; exportPendingText writes it to the given
        // URI and clears it.
        viewModel.exportOcrText()
        viewModel.state { it.pendingTextExport != null }
        viewModel.exportPendingText(Uri.fromFile(target))
        viewModel.state { it.pendingTextExport == null }
        assertTrue(target.readText().contains("Corrected text"))
    }
}
