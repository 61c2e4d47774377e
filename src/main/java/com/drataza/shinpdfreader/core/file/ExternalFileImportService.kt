/*
 * Copies a PDF from an external Uri into the app's files directory and returns a file Uri to the
 * copy. File-scheme Uris are returned unchanged with no copy. Other Uris get a sanitized name made
 * unique by uniqueFile, and a failed copy deletes the target before rethrowing.
 */
package com.drataza.shinpdfreader.core.file

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExternalFileImportService(context: Context) {
  private val appContext = context.applicationContext
  private val contentResolver = appContext.contentResolver

  suspend fun copyPdfToFiles(uri: Uri, displayName: String): Uri = withContext(Dispatchers.IO) {
    if (uri.scheme == "file") return@withContext uri
    // Blank names get a random fallback, reserved characters become underscores, and .pdf is added
    // if missing; e.g. "a:b" becomes "a_b.pdf".
    val safeName = displayName.ifBlank { "shared_${UUID.randomUUID()}.pdf" }
      .replace(Regex("""[\\/:*?"<>|]"""), "_")
      .let { if (it.endsWith(".pdf", ignoreCase = true)) it else "$it.pdf" }
    val targetFile = uniqueFile(safeName)
    try {
      contentResolver.openInputStream(uri)?.use { input ->
        targetFile.outputStream().use { output -> input.copyTo(output) }
      } ?: throw IOException("无法读取分享的 PDF")
      Uri.fromFile(targetFile)
    } catch (error: Throwable) {
      // Deletes the partial or empty file left by the failed copy, then rethrows the original
      // error, cancellation included.
      targetFile.delete()
      throw error
    }
  }

  // Appends _1, _2, ... before the extension until the name is free.
  private fun uniqueFile(fileName: String): File {
    // Splits at the last dot; e.g. if "x.pdf" exists, "x_1.pdf" is tried next, then "x_2.pdf".
    val stem = fileName.substringBeforeLast('.', fileName)
    val extension = fileName.substringAfterLast('.', "pdf")
    var candidate = File(appContext.filesDir, fileName)
    var index = 1
    while (candidate.exists()) {
      candidate = File(appContext.filesDir, "${stem}_$index.$extension")
      index += 1
    }
    return candidate
  }
}
