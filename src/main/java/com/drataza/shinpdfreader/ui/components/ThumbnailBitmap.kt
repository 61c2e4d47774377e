package com.drataza.shinpdfreader.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

// Returns null when the path is blank or does not point to an existing file.
internal fun loadThumbnailBitmap(thumbnailPath: String?): Bitmap? {
    // A blank path is treated like null, so no file lookup is attempted.
    val path = thumbnailPath?.takeIf { it.isNotBlank() } ?: return null
    // Directories and missing paths return null before decoding is tried.
    val file = File(path).takeIf { it.exists() && it.isFile } ?: return null
    // Can still return null when the file is not a decodable image.
    return BitmapFactory.decodeFile(file.absolutePath)
}
