/*
 * Describes a written PDF by title, URI, page count and file path.
 */
package com.drataza.shinpdfreader.core.pdf

import android.net.Uri

data class CreatedPdfResult(
    val title: String,
    val uri: Uri,
    val pageCount: Int,
    val filePath: String,
)
