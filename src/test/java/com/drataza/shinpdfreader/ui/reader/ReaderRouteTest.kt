/*
 * Launches MainActivity under Robolectric with a Simplified Chinese locale on a phone-sized screen
 * and drives the reader through Compose test finders that match the app's own UI strings.
 * openReader writes a text PDF, stores it as a document, taps its title in the library and waits
 * until the first two pages have rendered. Each test then goes on to search, page jumps, word
 * picking and copying, or the editor. Results are read from the screen, the clipboard, the stored
 * documents or a rendered saved page.
 */
package com.drataza.shinpdfreader.ui.reader

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.MainActivity
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.testing.textPdf
import com.drataza.shinpdfreader.testing.waitForText
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ReaderRoute as the app opens it from the library. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class ReaderRouteTest {
    /**
     * An empty rule, since the activity is started by each test through ActivityScenario and the
     * rule attaches to it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The default gives two text pages. The title is returned so a test can find the stored
     * document later.
     */
    private fun openReader(lines: List<String> = listOf("Alpha words here", "Beta needle words")): String {
        // A random title makes the library show exactly one node with this text.
        val title = "reader-${UUID.randomUUID()}.pdf"
        val uri = textPdf(folder.root, lines)
        runBlocking {
            // The document is stored through a separate container built on the same context, and
            // the running activity then lists it.
            AppContainer(context).addDocumentUseCase(
                Document(UUID.randomUUID().toString(), title, uri.toString(), lines.size, 0, System.currentTimeMillis(), null, null, "NONE")
            )
        }
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        // Pages render at once, each in its own job, so page 2 may show before page 1.
        compose.waitUntil(20_000) {
            (1..2).all { compose.onAllNodesWithContentDescription("PDF 第 $it 页").fetchSemanticsNodes().isNotEmpty() }
        }
        return title
    }

    @Test
    fun bothPagesOfATwoPagePdfShow() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openReader()
            // single fails unless exactly one node carries the first page's description.
            compose.onAllNodesWithContentDescription("PDF 第 1 页").fetchSemanticsNodes().single()
            // The page indicator reads current page over total.
            compose.waitForText("1 / 2")
        }
    }

    @Test
    fun aSearchForAWordOnPageTwoMovesThere() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // A third page lets page 2 scroll to the top, so the page position shows the move.
            openReader(listOf("Alpha words here", "Beta needle words", "Gamma"))
            compose.onNodeWithText("阅读操作").performClick()
            compose.onNodeWithText("搜索 PDF 文字").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("needle")
            compose.onNodeWithText("搜索").performClick()
            // A search result row for page 2 shows, matched by its text prefix only.
            compose.waitForText("第 2 页 · ", substring = true)
            // Choosing the hit moves the reader to page 2 of 3.
            compose.waitForText("2 / 3")
        }
    }

    // 320dp wide: under Robolectric a dialog's text field on a window wider than that never
    // lets Compose idle (robolectric/robolectric#8460).
    @Test
    @Config(qualifiers = "zh-rCN-w320dp-h891dp")
    fun goToTheLastPageMakesItTheCurrentAndLastReadPage() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // Three pages, so jumping to 3 reaches the last page.
            val title = openReader(listOf("Alpha", "Beta", "Gamma"))
            compose.onNodeWithText("阅读操作").performClick()
            compose.onNodeWithText("跳转到页").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("3")
            compose.onNodeWithText("跳转").performClick()
            compose.waitForText("3 / 3")
            // lastReadPage is zero-based, so page 3 is stored as 2. The store is polled because
            // the write happens after the screen updates.
            val container = AppContainer(context)
            compose.waitUntil(20_000) {
                runBlocking { container.observeDocumentsUseCase().first() }.single { it.title == title }.lastReadPage == 2
            }
        }
    }

    @Test
    fun pageTextIsExplodedIntoWordsToPickAndCopy() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openReader()
            compose.onNodeWithText("阅读操作").performClick()
            compose.onNodeWithText("复制本页文字").performClick()
            compose.waitForText("全文拆分")
            // Splits the page text into words that can be picked one by one.
            compose.onNodeWithText("全文拆分").performClick()
            compose.waitForText("Alpha")

            compose.onNodeWithText("Alpha").performClick()
            compose.onNodeWithText("here").performClick()
            // Two words are picked, and the copy button's label shows that count.
            compose.onNodeWithText("复制所选（2 字）").performClick()

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The picked words are copied joined by a space, in page order.
            assertEquals("Alpha here", clipboard.primaryClip!!.getItemAt(0).text.toString())
            compose.onNodeWithText("Alpha").performTouchInput { swipeRight() }
        }
    }

    @Test
    fun aLongPressDraggedAcrossAWordSelectsAndCopiesIt() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openReader()
            // "Alpha" sits at 72-144 pt across and about 122-142 pt down an A4 page (595 x 842 pt).
            compose.waitUntil(20_000) {
                // The whole gesture repeats until the selection label appears, in case the page
                // was not yet ready. The start, 0.136 × 595 ≈ 81 pt, and the end, 0.228 × 595 ≈
                // 136 pt, both fall inside the word. The height, 0.158 × 842 ≈ 133 pt, falls
                // inside its line.
                compose.onNodeWithContentDescription("PDF 第 1 页").performTouchInput {
                    down(Offset(width * 0.136f, height * 0.158f))
                    // Holding past the long-press timeout starts a selection rather than a scroll.
                    advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
                    moveTo(Offset(width * 0.228f, height * 0.158f))
                    up()
                }
                // Five characters selected, the length of "Alpha".
                compose.onAllNodesWithText("已选 5 字").fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("复制所选").performClick()

            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("Alpha", clipboard.primaryClip!!.getItemAt(0).text.toString())
        }
    }

    @Test
    fun anEditSavedInTheEditorOpensInTheReader() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openReader()
            compose.onNodeWithText("编辑 PDF").performClick()
            compose.waitForText("复制页面")
            // Duplicating a page of the two-page PDF makes three pages.
            compose.onNodeWithText("复制页面").performScrollTo().performClick()
            // Save is enabled once an edit is pending.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("保存") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("保存").performClick()
            // Saving can take long, so the open button gets 60 s.
            compose.waitForText("打开", 60_000)
            compose.onNodeWithText("打开").performClick()
            compose.waitForText("阅读操作")
            // The saved copy opens on its first of three pages.
            compose.waitForText("1 / 3")
        }
    }

    @Test
    fun aTextBoxAddedAtATappedPointIsCentredThereInThePreviewAndOnTheSavedPage() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            // Two blank pages, so the only dark pixels on the saved page come from the added box.
            openReader(listOf("", ""))
            compose.onNodeWithText("编辑 PDF").performClick()
            compose.waitForText("文字")
            compose.onNodeWithText("文字").performClick()
            // The preview is measured once it has loaded, and again after the text field's focus
            // may have scrolled the screen.
            val loaded = {
                compose.waitUntil(20_000) {
                    compose.onAllNodesWithContentDescription("PDF 第 1 页").fetchSemanticsNodes().isNotEmpty() &&
                        compose.onAllNodes(keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty()
                }
            }
            loaded()
            val page = compose.onNodeWithContentDescription("PDF 第 1 页")
            // The tap point is 30 % across and 40 % down the preview, relative to its top-left
            // corner.
            val preview = page.fetchSemanticsNode().boundsInRoot
            val tap = Offset(preview.width * 0.3f, preview.height * 0.4f)
            page.performTouchInput { click(tap) }
            compose.onNode(hasSetTextAction()).performTextInput("CENTRE")
            compose.onNodeWithText("添加文本框").performClick()

            loaded()
            val shown = page.fetchSemanticsNode().boundsInRoot
            val box = compose.onNodeWithText("CENTRE").fetchSemanticsNode().boundsInRoot
            // The box's centre must sit within 1 px of the tapped point in root coordinates,
            // measured against the preview after reloading.
            assertEquals(shown.left + tap.x, box.center.x, 1f)
            assertEquals(shown.top + tap.y, box.center.y, 1f)

            compose.onNodeWithText("保存").performClick()
            compose.waitForText("打开", 60_000)
            val container = AppContainer(context)
            // The saved copy is the most recently imported document.
            val saved = runBlocking { container.observeDocumentsUseCase().first().maxBy { it.importedAt } }
            val rendered = runBlocking { container.pdfService.renderPage(Uri.parse(saved.uri), 0, 800) }
            // Dark means a red value below 128. White paper has 255 and counts as light.
            val dark = (0 until rendered.height).flatMap { y -> (0 until rendered.width).map { x -> x to y } }
                .filter { (x, y) -> Color.red(rendered.getPixel(x, y)) < 128 }
            // The centre of the dark pixels' bounding box, as a fraction of the page, must match
            // the tap fractions of 0.3 and 0.4 within 0.02.
            assertEquals(0.3f, (dark.minOf { it.first } + dark.maxOf { it.first }) / 2f / rendered.width, 0.02f)
            assertEquals(0.4f, (dark.minOf { it.second } + dark.maxOf { it.second }) / 2f / rendered.height, 0.02f)
        }
    }
}
