package com.drataza.shinpdfreader.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.drataza.shinpdfreader.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's host here (the README's start command): Robolectric launches MainActivity as the
 * launcher would, or with ACTION_VIEW of a PDF / ACTION_SEND of an image given as -Dstart.file,
 * lets it settle, writes target/start-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val file = System.getProperty("start.file").orEmpty()
        val intent = when {
            file.isBlank() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            file.endsWith(".pdf", ignoreCase = true) ->
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(file).absoluteFile), "application/pdf")
            else -> Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(file).absoluteFile))
        }.setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            settle()
            println("== texts on screen:")
            texts(compose.onRoot().fetchSemanticsNode()).forEach { println(it) }
            val png = File("target/start-screen.png")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(screen))
                png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("== screen: ${png.absolutePath}")
        }
    }

    /**
     * Lets imports, database reads and rendering finish: idles until no progress indicator shows
     * and the texts stop changing, within SETTLE_ROUNDS.
     */
    private fun settle() {
        var last = emptyList<String>()
        repeat(SETTLE_ROUNDS) {
            compose.waitForIdle()
            Thread.sleep(SETTLE_PAUSE_MS)
            compose.waitForIdle()
            val root = compose.onRoot().fetchSemanticsNode()
            val now = texts(root)
            if (now == last && !showsProgress(root) && it > 2) return
            last = now
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    private fun showsProgress(node: SemanticsNode): Boolean =
        SemanticsProperties.ProgressBarRangeInfo in node.config || node.children.any { showsProgress(it) }

    private companion object {
        const val SETTLE_ROUNDS = 60
        const val SETTLE_PAUSE_MS = 500L
    }
}
