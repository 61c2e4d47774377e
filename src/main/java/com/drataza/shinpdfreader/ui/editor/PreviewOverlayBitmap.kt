package com.drataza.shinpdfreader.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes an overlay image for the editor preview, sampled down to about the target size; null when
 * the image cannot be read or decoded.
 */
internal suspend fun decodePreviewOverlayBitmap(
    context: Context,
    imageUri: String,
    targetWidth: Int,
    targetHeight: Int,
): Bitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val uri = Uri.parse(imageUri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= targetWidth.coerceAtLeast(1) &&
            bounds.outHeight / (sampleSize * 2) >= targetHeight.coerceAtLeast(1)
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
}
