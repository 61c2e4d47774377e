/*
 * Resolves a content URI to a display name off the main thread. It first asks the content provider
 * for its display-name column, then falls back to the last path segment, then to a fixed default,
 * so the result is never blank.
 */
package com.drataza.shinpdfreader.core.file

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileNameResolver(context: Context) {
    private val contentResolver: ContentResolver = context.applicationContext.contentResolver

    suspend fun getDisplayName(uri: Uri): String = withContext(Dispatchers.IO) {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        val cursor = contentResolver.query(uri, projection, null, null, null)

        cursor?.use {
            val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column yields -1 and an empty cursor fails moveToFirst; either case falls
            // through to the path fallback.
            if (column >= 0 && it.moveToFirst()) {
                it.getString(column)?.takeIf(String::isNotBlank)?.let { value -> return@withContext value }
            }
        }

        // Fall back to the last segment of the URI path when the provider gives no name
        val lastPath = uri.lastPathSegment
            ?.substringAfterLast('/')
            ?.takeIf(String::isNotBlank)

        lastPath ?: DEFAULT_PDF_NAME
    }

    private companion object {
        const val DEFAULT_PDF_NAME = "未命名 PDF"
    }
}
