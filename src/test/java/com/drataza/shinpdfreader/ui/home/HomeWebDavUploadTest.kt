/*
 * Uploads library documents from HomeViewModel to a live WebDAV server, then checks the view
 * model's result message and the packages that appear in the server's folder on disk. A password
 * is stored in webDavConfigStore before any upload. The right one lets packages through, and a
 * wrong one must end in the upload-failed message. The result message takes two numbers: (1, 0)
 * for a single changed document, and (1, 1) when one of two selected documents is unchanged since
 * its last upload.
 */
package com.drataza.shinpdfreader.ui.home

import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.sync.WebDavConfig
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.pdfFile
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * WebDAV upload from home against the real server build/webdav-server.sh runs on this machine
 * (started by .ci/run; WEBDAV_URL names it, WEBDAV_ROOT its folder on disk).
 */
@RunWith(RobolectricTestRunner::class)
class HomeWebDavUploadTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    /**
     * Both locations come from the environment when it sets them, with local defaults otherwise.
     */
    private val serverUrl = System.getenv("WEBDAV_URL") ?: "https://127.0.0.1:18443"
    /**
     * Packages land in a ShinPDFReader folder under the server's root.
     */
    private val remoteDir = File(System.getenv("WEBDAV_ROOT") ?: "target/webdav/root", "ShinPDFReader")
    private lateinit var viewModel: HomeViewModel

    @Before
    fun createViewModel() {
        viewModel = HomeViewModel.Factory(container).create(HomeViewModel::class.java)
    }

    /**
     * The user name is fixed, and only the password varies between tests.
     */
    private fun configure(password: String) =
        container.webDavConfigStore.save(WebDavConfig(serverUrl, "shinpdf", password))

    private fun importedDocument(): Document {
        val uri = pdfFile(container, folder.newFolder(), pages = 1)
        viewModel.importPdf(uri)
        return awaitValue({ viewModel.uiState.value }) { s -> s.documents.any { it.uri == uri.toString() } }
            .documents.single { it.uri == uri.toString() }
    }

    private fun uploadResult(): HomeText? {
        // Waits for a result message with the export finished. The message is cleared after
        // reading so the next upload's message is not confused with this one.
        awaitValue({ viewModel.uiState.value }) { it.errorMessage != null && !it.isExporting }
        return viewModel.uiState.value.errorMessage.also { viewModel.clearError() }
    }

    /**
     * Finds uploaded packages by reading each zip's manifest and matching document ids in its
     * documents array. File names are not used beyond the .shinpdf.zip suffix.
     */
    private fun packagesNaming(document: Document): List<File> =
        remoteDir.listFiles().orEmpty().filter { it.name.endsWith(".shinpdf.zip") }.filter { file ->
            ZipFile(file).use { zip ->
                val manifest = JSONObject(zip.getInputStream(zip.getEntry("shinpdf-export.json")).reader().readText())
                val documents = manifest.getJSONArray("documents")
                (0 until documents.length()).any { documents.getJSONObject(it).getString("id") == document.id }
            }
        }

    @Test
    fun oneThenTheSelectedTwoAreUploadedAsPackages() {
        configure("shinpdf-test")
        val first = importedDocument()
        val second = importedDocument()
        // Two bookmarks on the first document, with times 1 and 2. Deleting the older one later
        // changes the document without changing its newest bookmark time.
        val older = Bookmark("older-${first.id}", first.id, 0, null, 1L)
        runBlocking {
            container.saveBookmarkUseCase(older)
            container.saveBookmarkUseCase(Bookmark("newer-${first.id}", first.id, 0, null, 2L))
        }

        viewModel.uploadPackageToWebDav(first)
        assertEquals(HomeText.Resource(R.string.home_webdav_upload_done, listOf(1, 0)), uploadResult())
        // The first upload leaves exactly one package naming the first document.
        assertEquals(1, packagesNaming(first).size)

        viewModel.toggleDocumentSelection(first)
        viewModel.toggleDocumentSelection(second)
        viewModel.uploadSelectedToWebDav()
        assertEquals(HomeText.Resource(R.string.home_webdav_upload_done, listOf(1, 1)), uploadResult())
        // The unchanged first document gets no second package, and the second document gets its
        // first one.
        assertEquals(1 to 1, packagesNaming(first).size to packagesNaming(second).size)

        // Deleting the older bookmark changes the document, though not its newest bookmark's time.
        runBlocking { container.deleteBookmarkUseCase(older.id) }
        viewModel.uploadPackageToWebDav(first)
        // After the bookmark change, the first document counts as changed and is uploaded again.
        assertEquals(HomeText.Resource(R.string.home_webdav_upload_done, listOf(1, 0)), uploadResult())
    }

    @Test
    fun aWrongPasswordEndsInTheUploadFailedMessage() {
        configure("not-the-password")
        val document = importedDocument()

        viewModel.uploadPackageToWebDav(document)

        // The server refuses the wrong password, and the view model reports the upload-failed
        // message.
        assertEquals(HomeText.Resource(R.string.home_error_webdav_upload_failed), uploadResult())
    }
}
