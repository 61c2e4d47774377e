/*
 * Opens a PDF from a file or content Uri on the IO dispatcher, then either reads its page count or
 * renders one page to a white-backed ARGB bitmap. Both public methods go through openRenderer,
 * which opens a read-only descriptor, builds a PdfRenderer, runs the given block and then closes
 * both. Each call therefore reopens the document, and nothing is kept between calls.
 */
package com.drataza.shinpdfreader.core.pdf

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PdfService(context: Context) {
    private val contentResolver = context.applicationContext.contentResolver

    suspend fun getPageCount(uri: Uri): Int = withContext(Dispatchers.IO) {
        openRenderer(uri) { renderer -> renderer.pageCount }
    }

    suspend fun renderPage(
        uri: Uri,
        pageIndex: Int,
        targetWidthPx: Int? = null
    ): Bitmap = withContext(Dispatchers.IO) {
        openRenderer(uri) { renderer ->
            require(pageIndex in 0 until renderer.pageCount) {
                "Page index $pageIndex is outside PDF page range."
            }

            val page = renderer.openPage(pageIndex)
            try {
                if (page.width <= 0 || page.height <= 0) {
                    throw IOException("PDF page has invalid dimensions.")
                }

                // A positive targetWidthPx wins; otherwise the page width is doubled. Either value
                // is clamped to 1..2400, so a 612-wide page gives 1224 and a request of 5000 gives
                // 2400.
                val width = (targetWidthPx
                    ?.takeIf { it > 0 }
                    ?: (page.width * DEFAULT_RENDER_SCALE).roundToInt())
                    .coerceAtLeast(1)
                    .coerceAtMost(MAX_RENDER_WIDTH_PX)
                // Height keeps the page's aspect ratio: a 612x792 page at width 1224 gives 1584.
                val height = (page.height * (width.toFloat() / page.width))
                    .roundToInt()
                    .coerceAtLeast(1)

                Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
                ).apply {
                    // The bitmap is filled white before rendering so that pages without their own
                    // background show white rather than transparent.
                    eraseColor(AndroidColor.WHITE)
                    page.render(
                        this,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    )
                }
            } finally {
                page.close()
            }
        }
    }

    private fun <T> openRenderer(
        uri: Uri,
        block: (PdfRenderer) -> T
    ): T {
        val pfd = openFileDescriptor(uri)
        // This stays nullable so that if the PdfRenderer constructor throws, the finally block
        // closes only the descriptor.
        var renderer: PdfRenderer? = null
        try {
            renderer = PdfRenderer(pfd)
            return block(renderer)
        } finally {
            renderer?.close()
            pfd.close()
        }
    }

    private fun openFileDescriptor(uri: Uri): ParcelFileDescriptor {
        // file: Uris are opened straight from their path; every other scheme goes through the
        // ContentResolver.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val path = uri.path ?: throw IOException("Unable to open PDF file.")
            return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        return contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("Unable to open PDF file.")
    }

    private companion object {
        const val DEFAULT_RENDER_SCALE = 2f
        const val MAX_RENDER_WIDTH_PX = 2400
    }
}
