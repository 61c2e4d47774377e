package com.drataza.shinpdfreader.testing

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.drataza.shinpdfreader.core.common.AppContainer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** A PNG of one colour, written to a file the test owns. */
fun imageFile(file: File, width: Int, height: Int, color: Int): Uri {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file)
}

/** A PDF of its own in folder, one page per image, made by the app's images-to-PDF service. */
fun pdfFile(container: AppContainer, folder: File, pages: Int): Uri = runBlocking {
    val images = (1..pages).map { imageFile(File(folder, "page$it.png"), 200 + it * 10, 300, 0xFF336699.toInt()) }
    val created = File(container.pdfCreationService.createPdfFromImages(images).filePath)
    Uri.fromFile(created.copyTo(File(folder, "document-${folder.name}.pdf")).also { created.delete() })
}

/** Runs the main looper until the condition holds (work on other threads included), or fails. */
fun <T> awaitValue(read: () -> T, timeoutMs: Long = 15_000, condition: (T) -> Boolean): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val value = read()
        if (condition(value)) return value
        check(System.currentTimeMillis() < deadline) { "timed out waiting; last value: $value" }
        Thread.sleep(20)
    }
}
