/*
 * Stores and removes document thumbnails as PNG files in a cache subdirectory, doing all file work
 * on the IO dispatcher. Saving creates the directory when needed and names each file by document
 * id, so saving the same id again overwrites the old image. Deleting takes the absolute path that
 * saving returns.
 */
package com.drataza.shinpdfreader.core.file

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThumbnailCache(context: Context) {
    private val thumbnailDir = File(context.applicationContext.cacheDir, THUMBNAIL_DIR_NAME)

    suspend fun saveThumbnail(documentId: String, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        if (!thumbnailDir.exists()) {
            thumbnailDir.mkdirs()
        }
        val file = File(thumbnailDir, "$documentId.png")
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
        }
        file.absolutePath
    }

    suspend fun deleteThumbnail(path: String?) = withContext(Dispatchers.IO) {
        if (path.isNullOrBlank()) {
            return@withContext
        }
        val file = File(path)
        // Paths that do not exist or point to directories are skipped rather than deleted.
        if (file.exists() && file.isFile) {
            file.delete()
        }
    }

    private companion object {
        const val THUMBNAIL_DIR_NAME = "pdf_thumbnails"
    }
}
