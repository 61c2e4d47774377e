/*
 * Exercises the data use cases exposed by AppContainer against the database it builds under
 * Robolectric. The helpers insert a three-page Document, or an OCR row for page index 1, through
 * the same use cases the app calls. The tests then read the data back through the observe, get and
 * search use cases. Every title, tag and search term carries the random unique suffix, so a search
 * or tag lookup only hits rows made in that test.
 */
package com.drataza.shinpdfreader.core.common

import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.domain.model.TagType
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through AppContainer as the app builds it, on its real Room database. */
@RunWith(RobolectricTestRunner::class)
class AppContainerDataTest {
    private val container = AppContainer(ApplicationProvider.getApplicationContext())
    /**
     * Eight characters of a random UUID, appended to names and search words.
     */
    private val unique = UUID.randomUUID().toString().take(8)

    /**
     * Builds a Document with a fresh id, a file Uri made from the title, three pages and OCR
     * status NONE, stores it and returns the same object for later comparisons.
     */
    private fun addDocument(title: String): Document = runBlocking {
        val document = Document(
            id = UUID.randomUUID().toString(),
            title = title,
            uri = "file:///tmp/$title.pdf",
            pageCount = 3,
            lastReadPage = 0,
            importedAt = System.currentTimeMillis(),
            lastOpenedAt = null,
            thumbnailPath = null,
            ocrStatus = "NONE"
        )
        container.addDocumentUseCase(document)
        document
    }

    /**
     * Saves OCR text for page index 1 with no blocks; the OCR search test expects exactly this
     * page index and this text back.
     */
    private fun savePageText(documentId: String, text: String) = runBlocking {
        container.savePageOcrUseCase(
            PageOcr(UUID.randomUUID().toString(), documentId, 1, text, 1L, 1L, emptyList())
        )
    }

    @Test
    fun addedDocumentComesBackWithItsGroupAndTags() = runBlocking {
        val document = addDocument("report-$unique")
        val group = container.createTagUseCase("Work-$unique", TagType.GROUP)
        val tag = container.createTagUseCase("urgent-$unique")
        container.updateDocumentGroupUseCase(document.id, group.id)
        container.addTagToDocumentUseCase(document.id, tag.id)

        // first() takes the current list from the flow; single fails if the document is missing or
        // listed twice.
        val stored = container.observeDocumentsUseCase().first().single { it.id == document.id }

        assertEquals(group, stored.group)
        assertEquals(listOf(tag), stored.tags)
        assertEquals(document.title, stored.title)
    }

    @Test
    fun documentSearchFindsTitleOcrTextBookmarkNoteAndTag() = runBlocking {
        val document = addDocument("title$unique")
        savePageText(document.id, "page words ocr$unique here")
        container.saveBookmarkUseCase(Bookmark("b-$unique", document.id, 2, "note$unique", 1L))
        val tag = container.createTagUseCase("tag$unique")
        container.addTagToDocumentUseCase(document.id, tag.id)

        // Each prefix matches exactly one field of the one document, so single() fails if a search
        // hits none or more than one; source reports where the match came from, expected as the
        // Chinese labels below in title, OCR, bookmark, tag order.
        val sources = listOf("title", "ocr", "note", "tag").map { prefix ->
            container.searchDocumentsUseCase("$prefix$unique").first().single().source
        }

        assertEquals(listOf("标题", "OCR", "书签", "标签"), sources)
    }

    @Test
    fun ocrSearchMatchesSavedPageText() = runBlocking {
        val document = addDocument("scan-$unique")
        savePageText(document.id, "quarterly figures zebra$unique rising")

        val results = container.searchOcrUseCase("zebra$unique").first()

        assertEquals(listOf(document.id to 1), results.map { it.documentId to it.pageIndex })
        // The snippet must equal the saved page text in full.
        assertEquals("quarterly figures zebra$unique rising", results.single().snippet)
    }

    @Test
    fun bookmarkIsSavedListedAndDeleted() = runBlocking {
        val document = addDocument("book-$unique")
        val bookmark = Bookmark("mark-$unique", document.id, 2, "chapter two", 5L)

        container.saveBookmarkUseCase(bookmark)
        assertEquals(listOf(bookmark), container.observeBookmarksUseCase(document.id).first())

        container.deleteBookmarkUseCase(bookmark.id)
        assertEquals(emptyList<Bookmark>(), container.observeBookmarksUseCase(document.id).first())
    }

    @Test
    fun createTagReusesATrimmedNameOfTheSameTypeOnly() = runBlocking {
        val tag = container.createTagUseCase("Shared-$unique")

        // Surrounding spaces are trimmed, so the existing tag comes back instead of a second one,
        // while the same name as a GROUP gets a different id.
        assertEquals(tag, container.createTagUseCase("  Shared-$unique "))
        assertTrue(container.createTagUseCase("Shared-$unique", TagType.GROUP).id != tag.id)
    }

    @Test
    fun deletedDocumentLeavesNoSearchHitsBehind() = runBlocking {
        val document = addDocument("gone$unique")
        savePageText(document.id, "gone$unique text")

        // Deleting must also remove the title and OCR text from both searches, which the two zero
        // counts check.
        container.deleteDocumentUseCase(document.id)

        assertNull(container.getDocumentUseCase(document.id))
        assertEquals(0, container.searchDocumentsUseCase("gone$unique").first().size)
        assertEquals(0, container.searchOcrUseCase("gone$unique").first().size)
    }

    @Test
    fun ocrProgressIsClampedAndStatusChangesAlone() = runBlocking {
        val document = addDocument("ocr-$unique")

        // Progress 150 is stored as 100, and setting only the status afterwards must leave that
        // progress unchanged.
        container.updateDocumentOcrStateUseCase(document.id, "PROCESSING", 150)
        container.updateDocumentOcrStatusUseCase(document.id, "FAILED")

        val stored = container.getDocumentUseCase(document.id)!!
        assertEquals("FAILED" to 100, stored.ocrStatus to stored.ocrProgress)
    }
}
