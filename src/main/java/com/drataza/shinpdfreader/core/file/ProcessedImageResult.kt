/*
 * Holds a processed image as both a URI and a file-system path.
 */
package com.drataza.shinpdfreader.core.file

import android.net.Uri

data class ProcessedImageResult(
    val uri: Uri,
    val filePath: String
)
