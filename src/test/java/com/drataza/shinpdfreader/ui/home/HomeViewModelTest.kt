/*
 * Exercises HomeViewModel's library jobs against a real AppContainer: importing, making PDFs from
 * images, renaming, deleting, favourites, tags and groups, search, OCR text export and package
 * export. Each test builds its own view model in @Before, and most start from importedDocument,
 * which makes a two-page PDF with the app's images-to-PDF service, imports it and waits until it
 * is listed. state() polls uiState through awaitValue, so the view model's background work runs
 * before each check. Tag, group and title names carry the document id or a UUID, so they match
 * only that test's document.
 */
package com.drataza.shinpdfreader.ui.home

import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.imageFile
import com.drataza.shinpdfreader.testing.pdfFile
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home jobs through HomeViewModel as its Factory builds it from AppContainer. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    private lateinit var viewModel: HomeViewModel

    @Before
    fun createViewModel() {
        // A new view model per test, built the way the app builds it, from the container.
        viewModel = HomeViewModel.Factory(container).create(HomeViewModel::class.java)
    }

    /**
     * Returns the first uiState that passes the condition, waiting up to awaitValue's default 15
     * s.
     */
    private fun state(condition: (HomeUiState) -> Boolean) = awaitValue({ viewModel.uiState.value }, condition = condition)

    /**
     * Waits until the id is listed, then returns that entry. single throws if the id appears more
     * than once.
     */
    private fun document(id: String): Document = state { s -> s.documents.any { it.id == id } }.documents.single { it.id == id }

    private fun importedDocument(): Document {
        // A new folder per call keeps the page images and the output name document-<folder>.pdf
        // from clashing when a test imports twice.
        val uri = pdfFile(container, folder.newFolder(), pages = 2)
        viewModel.importPdf(uri)
        // The id is assigned during import, so the new entry is found by its uri string.
        return state { s -> s.documents.any { it.uri == uri.toString() } }.documents.single { it.uri == uri.toString() }
    }

    @Test
    fun importedPdfIsListedWithPageCountAndThumbnail() {
        val document = importedDocument()

        assertEquals(2, document.pageCount)
        // Import also wrote a non-empty thumbnail file for the document.
        assertTrue(File(document.thumbnailPath!!).length() > 0)
        // Importing the same uri again does not add a second entry. It sets duplicateDocument to
        // the one already listed.
        viewModel.importPdf(Uri.parse(document.uri))
        assertEquals(document.id, state { it.duplicateDocument != null }.duplicateDocument!!.id)
    }

    @Test
    fun imagesBecomeANewPdfDocument() {
        // Taken before the import so the new document can be told apart by importedAt.
        val start = System.currentTimeMillis()
        val images = listOf(
            imageFile(folder.newFile("a.png"), 120, 80, Color.RED),
            imageFile(folder.newFile("b.png"), 80, 120, Color.GREEN)
        )

        viewModel.handleImagesSelected(images)
        // The selected images wait as a pending job until confirmed with a quality.
        viewModel.confirmPendingImagePdf(PdfImageQuality.BALANCED)

        state { it.errorMessage == HomeText.Resource(R.string.home_pdf_generated) }
        // A new document has importedAt at or after start and a title starting with ShinPDF_.
        val isNew = { document: Document -> document.importedAt >= start && document.title.startsWith("ShinPDF_") }
        // Two images give a two-page PDF.
        assertEquals(2, state { s -> s.documents.any(isNew) }.documents.single(isNew).pageCount)
    }

    @Test
    fun renameKeepsATrimmedTitleAndRefusesAnEmptyOne() {
        val document = importedDocument()
        viewModel.requestRename(document)

        // A name of only spaces is refused at once, so the error is read without waiting.
        viewModel.confirmRename("   ")
        assertEquals(HomeText.Resource(R.string.home_error_name_empty), viewModel.uiState.value.errorMessage)

        viewModel.confirmRename("  Renamed report ")
        // Surrounding spaces are trimmed before the title is stored.
        assertEquals("Renamed report", state { s -> s.documents.any { it.title == "Renamed report" } }
            .documents.single { it.id == document.id }.title)
    }

    @Test
    fun deleteRemovesTheDocumentAndItsThumbnail() {
        val document = importedDocument()

        viewModel.requestDelete(document)
        viewModel.confirmDelete()

        state { s -> s.documents.none { it.id == document.id } }
        // The thumbnail file may go after the list updates, so its removal is polled.
        awaitValue({ File(document.thumbnailPath!!).exists() }) { exists -> !exists }
    }

    @Test
    fun favouriteIsStoredAndTheFilterSwitches() {
        val document = importedDocument()

        viewModel.toggleFavorite(document)
        // Marking the document as a favourite, then switching the filter on, must leave it listed
        // with favoriteOnly set.
        viewModel.toggleFavoriteFilter()

        assertTrue(state { s -> s.documents.any { it.id == document.id && it.isFavorite } }.favoriteOnly)
    }

    @Test
    fun tagAndGroupOnOneDocument() {
        val document = importedDocument()
        viewModel.requestTagManagement(document)

        // Both calls act on the document chosen by requestTagManagement.
        viewModel.createAndAttachTag("urgent-${document.id}")
        viewModel.createAndSetGroup("work-${document.id}")
        // Tag and group are stored separately, so the test waits until both show on the document.
        val tagged = awaitValue({ document(document.id) }) { it.tags.isNotEmpty() && it.group != null }
        assertEquals(listOf("urgent-${document.id}"), tagged.tags.map { it.name })
        assertEquals("work-${document.id}", tagged.group!!.name)

        viewModel.removeTagFromDocument(tagged.tags.single())
        // The group is removed with the same call as a tag, and that also clears groupId.
        viewModel.removeTagFromDocument(tagged.group!!)
        val cleared = awaitValue({ document(document.id) }) { it.tags.isEmpty() && it.group == null }
        assertEquals(null, cleared.groupId)
    }

    @Test
    fun batchTagAndGroupReachEverySelectedDocument() {
        val first = importedDocument()
        val second = importedDocument()
        // Selecting both documents makes the batch calls apply to each of them.
        viewModel.toggleDocumentSelection(first)
        viewModel.toggleDocumentSelection(second)

        viewModel.batchCreateAndAttachTag("batch-${first.id}")
        viewModel.batchCreateAndSetGroup("shelf-${first.id}")

        listOf(first.id, second.id).forEach { id ->
            val document = awaitValue({ document(id) }) { it.tags.isNotEmpty() && it.group != null }
            // Each document ends with exactly one tag, the batch tag, and the batch group.
            assertEquals("batch-${first.id}" to "shelf-${first.id}", document.tags.single().name to document.group!!.name)
        }
    }

    @Test
    fun searchFindsADocumentByTitle() {
        val document = importedDocument()
        // A UUID in the title makes the search match only this document.
        val title = "needle-${UUID.randomUUID()}"
        viewModel.requestRename(document)
        viewModel.confirmRename(title)
        // The rename must be stored before the search runs, or the query could miss it.
        state { s -> s.documents.any { it.title == title } }

        viewModel.updateSearchQuery(title)

        // Waits until results exist and the search is no longer running.
        val results = state { it.searchResults.isNotEmpty() && !it.isSearching }.searchResults
        assertEquals(listOf(document.id), results.map { it.documentId })
    }

    @Test
    fun ocrTextIsExportedToTheChosenFile() {
        val document = importedDocument()
        runBlocking {
            // OCR text for page 0 is saved directly, so the export has text without running OCR.
            container.savePageOcrUseCase(PageOcr("p-${document.id}", document.id, 0, "第一页文字", 1L, 1L, emptyList()))
        }
        val target = folder.newFile("ocr.txt")

        viewModel.requestExportDocumentOcr(document)
        // Requesting the export prepares the text and waits for a target. exportPendingText then
        // writes it to the chosen file.
        val request = state { it.pendingTextExport != null }.pendingTextExport!!
        viewModel.exportPendingText(Uri.fromFile(target))

        state { it.pendingTextExport == null && !it.isExporting }
        // The file holds exactly the prepared text, which includes the saved page text.
        assertEquals(request.text, target.readText())
        assertTrue(request.text.contains("第一页文字"))
    }

    @Test
    fun packageIsExportedWithTheDocumentInItsManifest() {
        val document = importedDocument()
        val target = folder.newFile("export.shinpdf.zip")

        viewModel.requestExportPackage(document)
        // The suggested package name ends with .shinpdf.zip.
        assertTrue(state { it.pendingPackageExport != null }.pendingPackageExport!!.fileName.endsWith(".shinpdf.zip"))
        viewModel.exportPendingPackage(Uri.fromFile(target))

        assertEquals(
            HomeText.Resource(R.string.home_package_export_success),
            state { it.errorMessage == HomeText.Resource(R.string.home_package_export_success) }.errorMessage
        )
        // The package holds a JSON manifest that names the document's id, and the document's PDF
        // at a path built from that id.
        ZipFile(target).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("shinpdf-export.json")).reader().readText()
            assertTrue(manifest.contains(document.id))
            assertTrue(zip.getEntry("documents/${document.id}/document.pdf").size > 0)
        }
    }
}
