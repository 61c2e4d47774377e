/*
 * Loads an image overlay's bitmap, sized to the preview, as a suspending function value that takes
 * a CoroutineScope; it passes the overlay's image URI and the preview width and height to
 * decodePreviewOverlayBitmap and returns that result, which may be null.
 */
package com.drataza.shinpdfreader.ui.editor

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.unit.IntSize

import com.drataza.shinpdfreader.core.pdf.PdfEditImageOverlaySpec

import kotlinx.coroutines.CoroutineScope

internal class ImageOverlayBitmapLoader(
    private val context: Context,
    private val overlay: PdfEditImageOverlaySpec,
    private val previewSize: IntSize,
) : suspend (CoroutineScope) -> Bitmap? {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        decodePreviewOverlayBitmap(
            context = context,
            imageUri = overlay.imageUri,
            targetWidth = previewSize.width,
            targetHeight = previewSize.height,
        )
}
