package com.drataza.shinpdfreader.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.MainActivity
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.testing.pdfFile
import com.drataza.shinpdfreader.testing.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home screen through MainActivity on a 411dp phone: the picker's import and the selection bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeRouteTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun pickedPdfsKeepTheirReadGrantAndTwoSelectedAreCleared() {
        val container = AppContainer(context)
        val uris = listOf(1, 2).map { pages -> pdfFile(container, folder.newFolder(), pages) }
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use { scenario ->
            val titles = uris.map { uri ->
                compose.onNodeWithText("Import PDF").performClick()
                scenario.onActivity { activity ->
                    val picker = shadowOf(activity).nextStartedActivityForResult.intent
                    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
                }
                File(uri.path!!).name.also { compose.waitForText(it) }
            }
            assertEquals(uris.toSet(), context.contentResolver.persistedUriPermissions.map { it.uri }.toSet())

            compose.onNodeWithText("Batch manage").performClick()
            titles.forEach { compose.onNodeWithText(it, substring = true).performClick() }
            compose.waitForText("2 documents selected")
            compose.onNodeWithText("Clear selection").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Clear selection").assertDoesNotExist()
        }
    }
}
