/*
 * Tests the settings screen's view model under Robolectric against a real AppContainer. It covers
 * the cache overview and clearing, WebDAV settings checks, library backup and restore, and
 * error-log export. Each test drives SettingsViewModel calls, waits on uiState for the message or
 * pending request it expects, then checks the container's stores or the files written. Exports are
 * two-step: a request call stages a pending export in the state, and a second call writes it to
 * the chosen URI.
 */
package com.drataza.shinpdfreader.ui.settings

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.testing.awaitValue
import com.drataza.shinpdfreader.testing.pdfFile
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings jobs through SettingsViewModel as its Factory builds it from AppContainer. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @get:Rule val folder = TemporaryFolder()
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    private lateinit var viewModel: SettingsViewModel

    /**
     * Runs before each test. The backup test calls it again after adding its documents, so that
     * model is created with them already stored.
     */
    @Before
    fun createViewModel() {
        viewModel = SettingsViewModel.Factory(container).create(SettingsViewModel::class.java)
    }

    private fun state(condition: (SettingsUiState) -> Boolean) =
        awaitValue({ viewModel.uiState.value }, condition = condition)

    /**
     * Each document gets a one-page PDF in its own folder, a unique name, one bookmark, one tag
     * and page-0 OCR. Each of those texts embeds the id, so restored data can be matched back.
     */
    private fun addDocument(): Document = runBlocking {
        val uri = pdfFile(container, folder.newFolder(), pages = 1)
        val document = Document(UUID.randomUUID().toString(), "backup-${UUID.randomUUID()}.pdf", uri.toString(), 1, 0, 5L, null, null, "COMPLETED")
        container.addDocumentUseCase(document)
        container.saveBookmarkUseCase(Bookmark("b-${document.id}", document.id, 0, "note ${document.id}", 7L))
        container.addTagToDocumentUseCase(document.id, container.createTagUseCase("tag-${document.id}").id)
        container.savePageOcrUseCase(PageOcr("o-${document.id}", document.id, 0, "ocr ${document.id}", 1L, 2L, emptyList()))
        document
    }

    @Test
    fun cacheOverviewCountsThumbnailsAndClearingThemEmptiesIt() {
        runBlocking {
            // A thumbnail under a key no document uses, so the cache holds bytes for the overview
            // to count.
            container.thumbnailCache.saveThumbnail("orphan-${UUID.randomUUID()}", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))
        }
        viewModel.refreshCacheOverview()
        assertTrue(state { !it.isLoading && it.cacheOverview.thumbnailBytes > 0 }.cacheOverview.thumbnailBytes > 0)

        // requestClear only names the action; confirmClear runs it, and the message shows it
        // finished with thumbnail bytes back at 0.
        viewModel.requestClear(CacheClearAction.THUMBNAILS)
        viewModel.confirmClear()

        assertEquals(0L, state { !it.isLoading && it.message != null }.cacheOverview.thumbnailBytes)
    }

    @Test
    fun webDavConfigurationIsSavedOnlyWhenCompleteAndHttps() {
        // An http URL is refused first; with https, a user name of a single space is refused as
        // empty.
        viewModel.saveWebDavConfig("http://example.invalid/dav", "me", "secret")
        assertEquals(SettingsText.Resource(R.string.settings_webdav_https), viewModel.uiState.value.errorMessage)
        viewModel.saveWebDavConfig("https://example.invalid/dav", " ", "secret")
        assertEquals(SettingsText.Resource(R.string.settings_webdav_empty), viewModel.uiState.value.errorMessage)

        viewModel.saveWebDavConfig(" https://example.invalid/dav ", "me", " secret ")

        state { it.message == SettingsText.Resource(R.string.settings_webdav_saved) }
        // The URL is trimmed before saving, but the password is stored as given, spaces included.
        assertEquals("https://example.invalid/dav" to " secret ", container.webDavConfigStore.read().let { it.serverUrl to it.password })
    }

    /** A copy of the backup in which each document's bookmark list holds a string, not an object. */
    private fun withBrokenBookmarks(backup: File): File = folder.newFile("broken.shinpdf.zip").also { broken ->
        ZipFile(backup).use { zip ->
            ZipOutputStream(broken.outputStream()).use { out ->
                zip.entries().asSequence().forEach { entry ->
                    var bytes = zip.getInputStream(entry).readBytes()
                    // Only .json entries are parsed. One with a bookmarks key has its list
                    // replaced by ["broken"], and every other entry is copied byte for byte under
                    // its own name.
                    val json = if (entry.name.endsWith(".json")) JSONObject(String(bytes)) else null
                    if (json?.has("bookmarks") == true) bytes = json.put("bookmarks", JSONArray().put("broken")).toString().toByteArray()
                    // A new ZipEntry per entry lets the output stream work out size and checksum
                    // for the changed bytes.
                    out.putNextEntry(ZipEntry(entry.name))
                    out.write(bytes)
                    out.closeEntry()
                }
            }
        }
    }

    @Test
    fun backedUpDocumentsComeBackWithBookmarksTagsAndOcr() {
        // The library is backed up whole: documents other tests left behind (their files gone) go.
        runBlocking { container.observeDocumentsUseCase().first().forEach { container.deleteDocumentUseCase(it.id) } }
        val documents = listOf(addDocument(), addDocument())
        val backup = folder.newFile("library.shinpdf.zip")
        createViewModel()
        state { !it.isLoading }

        viewModel.requestBackupExport()
        state { it.pendingBackupExport != null }
        viewModel.exportPendingBackup(Uri.fromFile(backup))
        state { it.message == SettingsText.Resource(R.string.settings_backup_exported) }
        // The originals are deleted so the restores below start without them.
        runBlocking { documents.forEach { container.deleteDocumentUseCase(it.id) } }

        // A restore that fails partway leaves no document behind, so the next one restores it.
        // (Through the service: the list refresh that the failure sets off clears the screen's error.)
        val broken = runCatching { runBlocking { container.documentBackupRestoreService.restoreBackup(Uri.fromFile(withBrokenBookmarks(backup))) } }
        // The restore must fail with a JSONException, thrown out of restoreBackup rather than
        // caught.
        assertTrue(broken.exceptionOrNull() is JSONException)
        assertEquals(listOf(null, null), runBlocking { documents.map { container.getDocumentUseCase(it.id) } })

        viewModel.requestBackupRestore(Uri.fromFile(backup))
        // Restoring is two-step like the exports: requestBackupRestore names the file and
        // confirmBackupRestore runs it. With two documents in the backup, the done message's
        // arguments must be exactly 2 and 0.
        viewModel.confirmBackupRestore()
        val done = state { (it.message as? SettingsText.Resource)?.resId == R.string.settings_backup_restore_done }.message
        assertEquals(listOf<Any?>(2, 0), (done as SettingsText.Resource).args)

        runBlocking {
            documents.forEach { original ->
                val restored = container.getDocumentUseCase(original.id)!!
                // Each restored document must carry just its own tag, bookmark note and page-0 OCR
                // text.
                assertEquals(listOf("tag-${original.id}"), restored.tags.map { it.name })
                assertEquals(listOf("note ${original.id}"), container.observeBookmarksUseCase(original.id).first().map { it.note })
                assertEquals("ocr ${original.id}", container.getPageOcrUseCase(original.id, 0)!!.fullText)
            }
        }
    }

    @Test
    fun errorLogIsWrittenToTheChosenFile() {
        val target = folder.newFile("error.txt")

        viewModel.requestExportErrorLog()
        val request = state { it.pendingLogExport != null }.pendingLogExport!!
        // The written file must hold exactly the text staged in the pending request, and that text
        // must not be empty.
        viewModel.exportPendingErrorLog(Uri.fromFile(target))

        state { it.message == SettingsText.Resource(R.string.settings_error_log_exported) }
        assertEquals(request.text, target.readText())
        assertTrue(File(target.path).length() > 0)
    }
}
