/*
 * Drives MainActivity end to end under Robolectric, launching it with ActivityScenario and
 * checking the Compose screen by its visible text. Each test starts the activity with a chosen
 * intent: main, a view of a PDF, or a send of several images. It then clicks nodes and waits for
 * text through the shared waitForText helper, which dumps the semantics tree before rethrowing on
 * timeout. Fixture PDFs and images come from the testing helpers and live in a TemporaryFolder
 * rule. The language and theme tests also read back Locale and ThemePreferences, so they check
 * both the screen and the state kept after the activity closes.
 */
package com.drataza.shinpdfreader.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.MainActivity
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.testing.imageFile
import com.drataza.shinpdfreader.testing.pdfFile
import com.drataza.shinpdfreader.testing.waitForText
import com.drataza.shinpdfreader.ui.theme.AppAccentTheme
import com.drataza.shinpdfreader.ui.theme.AppThemeMode
import com.drataza.shinpdfreader.ui.theme.ThemePreferences
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's start through MainActivity, on a device set to Simplified Chinese (or as a test says). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN-w411dp-h891dp")
class MainActivityTest {
    /**
     * createEmptyComposeRule attaches to whatever activity ActivityScenario launches, so the rule
     * starts nothing itself and every test must call launch first.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * setClass keeps the intent's action, data, type and extras but points it at MainActivity, so
     * callers only build what MainActivity should receive; each test closes the scenario with use,
     * which finishes the activity before the next launch.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))

    /**
     * Waits up to 15 seconds for any node whose text contains the given text; on timeout it logs
     * and prints the whole semantics tree, then getOrThrow rethrows the original failure so the
     * test still fails.
     */
    private fun waitForText(text: String) = runCatching {
        compose.waitForText(text, 15_000, substring = true)
    }.onFailure { compose.onRoot().printToLog("SCREEN"); println(compose.onRoot().printToString()) }.getOrThrow()

    @Test
    fun startsOnTheHomeScreen() {
        launch().use {
            waitForText("文档库")
            compose.onNodeWithText("导入 PDF").assertExists()
        }
    }

    @Test
    fun aViewedPdfAndTwoSentImagesEachAddADocument() {
        // pdfFile builds a one-page PDF and returns a Uri whose path is read with !!, so the title
        // waited for below is the file name without its extension.
        val pdf = File(pdfFile(AppContainer(context), folder.newFolder(), pages = 1).path!!)
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")).use {
            waitForText(pdf.name.substringBeforeLast('.'))
        }

        val images = arrayListOf(
            imageFile(folder.newFile("one.png"), 90, 60, Color.RED),
            imageFile(folder.newFile("two.png"), 60, 90, Color.BLUE)
        )
        // ACTION_SEND_MULTIPLE with EXTRA_STREAM carries both image Uris; the count text must show
        // 2 before the option labelled 均衡 is clicked, and the test then waits for text containing
        // ShinPDF_.
        launch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)).use {
            waitForText("已选择 2 张图片")
            compose.onNodeWithText("均衡").performClick()
            waitForText("ShinPDF_")
        }
    }

    @Test
    @Config(qualifiers = "en-rUS-w411dp-h891dp-xxhdpi")
    fun pickedPdfsKeepTheirReadGrantAndTwoSelectedAreCleared() {
        // Two fixture PDFs, of one and two pages, each written into a fresh temporary folder.
        val uris = listOf(1, 2).map { pages -> pdfFile(AppContainer(context), folder.newFolder(), pages) }
        launch().use { scenario ->
            val titles = uris.map { uri ->
                compose.onNodeWithText("Import PDF").performClick()
                // Robolectric records the intent started for a result; receiveResult hands it back
                // with RESULT_OK and the PDF Uri, as if the document picker had returned that Uri.
                scenario.onActivity { activity ->
                    val picker = shadowOf(activity).nextStartedActivityForResult.intent
                    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
                }
                // The file name is both what is waited for now and the title clicked later in
                // batch mode.
                File(uri.path!!).name.also { waitForText(it) }
            }
            // Both picked Uris must appear among the persisted permissions, which shows the import
            // took a persistable read grant for each.
            assertEquals(uris.toSet(), context.contentResolver.persistedUriPermissions.map { it.uri }.toSet())

            compose.onNodeWithText("Batch manage").performClick()
            // Clicking each title in batch mode adds it to the selection, so the count text must
            // then read 2.
            titles.forEach { compose.onNodeWithText(it, substring = true).performClick() }
            waitForText("2 documents selected")
            compose.onNodeWithText("Clear selection").performClick()
            // waitForIdle lets the screen recompose after clearing, before asserting the Clear
            // selection button no longer exists.
            compose.waitForIdle()
            compose.onNodeWithText("Clear selection").assertDoesNotExist()
        }
    }

    @Test
    fun choosingEnglishShowsTheHomeScreenInEnglish() {
        /** Settings, Language, the choice and Back, each named in the language on screen. */
        fun choose(settings: String, language: String, choice: String, back: String) {
            compose.onNodeWithText(settings).performClick()
            compose.onNodeWithText(language).performClick()
            compose.onNodeWithText(choice).performClick()
            // Waiting for idle lets the language change recompose the screen, so the Back label is
            // looked up in the new language.
            compose.waitForIdle()
            compose.onNodeWithText(back).performClick()
        }
        launch().use {
            waitForText("设置")
            // Back is given in English because, once English is chosen, the settings screen is
            // already in English.
            choose("设置", "语言", "English", "Back")
            waitForText("Library")
            // The choice changes the process default Locale as well, not just the screen text.
            assertEquals("en", Locale.getDefault().language)

            // Back to the device's language, for formatting too.
            choose("Settings", "Language", "System default", "返回")
            // System default returns to Chinese because the class-level qualifiers set the device
            // to zh-rCN.
            waitForText("文档库")
            assertEquals("zh", Locale.getDefault().language)
        }
    }

    @Test
    fun darkThemeAndAccentAreAppliedAndKeptAfterARestart() {
        launch().use {
            waitForText("设置")
            compose.onNodeWithText("设置").performClick()
            // The 深色模式 item is clicked twice and 主题色 once; the stored preferences checked below
            // must then hold DARK and CYAN.
            compose.onNodeWithText("深色模式").performClick()
            compose.onNodeWithText("深色模式").performClick()
            compose.onNodeWithText("主题色").performClick()
            waitForText("深色")
        }
        // Read straight from ThemePreferences after the activity has closed, so this checks what
        // was stored, not only what was drawn.
        assertEquals(AppThemeMode.DARK to AppAccentTheme.CYAN, ThemePreferences(context).let { it.getThemeMode() to it.getAccentTheme() })

        // A fresh launch must show the stored choices again: 深色 on the settings screen and 青色 for
        // the accent.
        launch().use {
            waitForText("设置")
            compose.onNodeWithText("设置").performClick()
            waitForText("深色")
            compose.onNodeWithText("青色").assertExists()
        }
    }
}
