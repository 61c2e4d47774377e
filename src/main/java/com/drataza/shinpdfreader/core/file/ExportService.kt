/*
 * Turns OCR results into plain-text exports and builds share intents for text and PDFs. Both text
 * builders write a header with the title, the page where relevant, and a formatted time, followed
 * by the page text. The file-name helpers derive matching .txt names through the same sanitizer.
 * writeTextToUri saves such text to a caller-chosen Uri on the IO dispatcher. createSharePdfIntent
 * passes content Uris through unchanged but first copies local files into a cache subfolder, so
 * they can be exposed through the FileProvider with a read grant.
 */
package com.drataza.shinpdfreader.core.file

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.PageOcr
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportService(context: Context) {
  private val appContext = context.applicationContext
  private val contentResolver = appContext.contentResolver
  /**
   * Uses the device locale's medium date with a short time, and is shared by both text builders so
   * the export time reads the same in each.
   */
  private val dateFormatter = DateFormat.getDateTimeInstance(
    DateFormat.MEDIUM,
    DateFormat.SHORT,
  )

  fun buildSinglePageOcrText(
    documentTitle: String,
    pageIndex: Int,
    ocrText: String,
    exportedAt: Long = System.currentTimeMillis(),
  ): String {
    return buildString {
      appendLine("文档标题：$documentTitle")
      // pageIndex is zero-based, so index 0 prints as page 1.
      appendLine("页码：第 ${pageIndex + 1} 页")
      appendLine("导出时间：${dateFormatter.format(Date(exportedAt))}")
      appendLine()
      // A blank page still exports, with a fixed placeholder line in place of its text.
      appendLine(ocrText.ifBlank { EMPTY_OCR_TEXT })
    }
  }

  fun buildDocumentOcrText(
    documentTitle: String,
    pages: List<PageOcr>,
    exportedAt: Long = System.currentTimeMillis(),
  ): String {
    // Sorting before filtering keeps output in page order whatever the input order, and
    // whitespace-only pages are dropped; e.g. indexes [2, 0, 1] with page 1 blank yield page 0
    // then page 2.
    val exportablePages = pages
      .sortedBy { it.pageIndex }
      .filter { it.fullText.isNotBlank() }
    // Throws IllegalStateException when no page has text, so callers get an error instead of a
    // header-only file.
    if (exportablePages.isEmpty()) {
      error("暂无 OCR 内容")
    }
    return buildString {
      appendLine("文档标题：$documentTitle")
      appendLine("导出时间：${dateFormatter.format(Date(exportedAt))}")
      exportablePages.forEach { page ->
        appendLine()
        appendLine("===== 第 ${page.pageIndex + 1} 页 =====")
        appendLine(page.fullText.trim())
      }
    }
  }

  suspend fun writeTextToUri(uri: Uri, text: String) {
    withContext(Dispatchers.IO) {
      // Mode "wt" truncates existing content, so a shorter export leaves no tail of an older one;
      // a null stream from the resolver becomes an IllegalStateException.
      contentResolver.openOutputStream(uri, "wt")?.use { output ->
        output.write(text.toByteArray(Charsets.UTF_8))
      } ?: error("无法写入导出文件")
    }
  }

  fun createShareTextIntent(text: String, subject: String): Intent {
    // Blank text throws instead of producing an empty share.
    if (text.isBlank()) {
      error("暂无 OCR 内容")
    }
    return Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_SUBJECT, subject)
      putExtra(Intent.EXTRA_TEXT, text)
    }
  }

  suspend fun createSharePdfIntent(document: Document): Intent {
    return withContext(Dispatchers.IO) {
      val sourceUri = Uri.parse(document.uri)
      // Only file-scheme Uris and plain paths are copied, while content Uris are handed on as they
      // are.
      val sharedUri = when (sourceUri.scheme) {
        "file" -> {
          val sourceFile = sourceUri.path?.let(::File)
            ?: error("无法读取 PDF 文件")
          val exportFile = copyPdfToExportTemp(sourceFile, document.title)
          FileProvider.getUriForFile(
            appContext,
            FILE_PROVIDER_AUTHORITY,
            exportFile,
          )
        }
        "content" -> sourceUri
        else -> {
          // Any other scheme, including none, is treated as a raw filesystem path and must exist.
          val sourceFile = File(document.uri)
          check(sourceFile.exists()) { "无法读取 PDF 文件" }
          val exportFile = copyPdfToExportTemp(sourceFile, document.title)
          FileProvider.getUriForFile(
            appContext,
            FILE_PROVIDER_AUTHORITY,
            exportFile,
          )
        }
      }
      Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, sharedUri)
        // The read grant covers Uris in the intent's data and ClipData, so the Uri is set in
        // ClipData as well as in EXTRA_STREAM.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        clipData = ClipData.newUri(contentResolver, document.title, sharedUri)
      }
    }
  }

  fun singlePageOcrFileName(documentTitle: String, pageIndex: Int): String {
    return "${sanitizeFileName(documentTitle)}_第${pageIndex + 1}页_OCR.txt"
  }

  fun documentOcrFileName(documentTitle: String): String {
    return "${sanitizeFileName(documentTitle)}_OCR全文.txt"
  }

  /**
   * Replaces separators, reserved characters and tabs or line breaks with underscores, then strips
   * outer spaces and dots; e.g. " a/b. " becomes "a_b", and "..." falls back to the fixed name.
   */
  private fun sanitizeFileName(name: String): String {
    val safeName = name
      .replace(Regex("""[\\/:*?"<>|\r\n\t]"""), "_")
      .trim()
      .trim('.')
    return safeName.ifBlank { "ShinPDFReader" }
  }

  private fun copyPdfToExportTemp(source: File, title: String): File {
    if (!source.exists() || !source.isFile) {
      error("无法读取 PDF 文件")
    }
    val safeTitle = sanitizeFileName(title)
    // Avoids a doubled extension when the title already ends in .pdf.
    val fileName = if (safeTitle.endsWith(".pdf", ignoreCase = true)) {
      safeTitle
    } else {
      "$safeTitle.pdf"
    }
    // The millisecond timestamp prefix keeps repeated shares of the same title apart.
    val output = File(exportTempDir(), "share_${System.currentTimeMillis()}_$fileName")
    source.inputStream().use { input ->
      output.outputStream().use { target -> input.copyTo(target) }
    }
    return output
  }

  /**
   * mkdirs creates the folder on first use and just returns false when it already exists.
   */
  private fun exportTempDir(): File = File(appContext.cacheDir, EXPORT_TEMP_DIR).apply {
    mkdirs()
  }

  private companion object {
    const val FILE_PROVIDER_AUTHORITY = "com.drataza.shinpdfreader.fileprovider"
    const val EXPORT_TEMP_DIR = "export_temp"
    const val EMPTY_OCR_TEXT = "未识别到文字"
  }
}
