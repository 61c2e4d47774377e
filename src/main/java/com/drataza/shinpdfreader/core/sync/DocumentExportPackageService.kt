/*
 * Builds a zip export package from stored documents: for each distinct document id it copies the
 * PDF bytes and writes a metadata JSON with tags, bookmarks and OCR data, then closes with a
 * manifest listing the exported documents. Two entry points share the same writePackage routine.
 * One streams into a caller-given Uri; the other writes a file under the app cache, which
 * createSharePackageIntent then shares through a FileProvider. Both run on the IO dispatcher,
 * report progress before and after each document, and check for coroutine cancellation between
 * documents and between buffer reads.
 */
package com.drataza.shinpdfreader.core.sync

import android.content.ClipData
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.drataza.shinpdfreader.core.common.TextExplosionSegmenter
import com.drataza.shinpdfreader.core.database.AppDatabase
import com.drataza.shinpdfreader.data.document.DocumentWithTagsEntity
import com.drataza.shinpdfreader.data.tag.TagEntity
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DocumentExportPackageService(
    context: Context,
    private val database: AppDatabase,
) {
    /**
     * Keeping the application context rather than the one passed in stops the service from holding
     * on to an Activity for as long as it lives.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    suspend fun writePackageToUri(
        documentIds: List<String>,
        outputUri: Uri,
        packageName: String,
        onProgress: (ExportPackageProgress) -> Unit = {},
    ) = withContext(Dispatchers.IO) {
        // Mode "wt" truncates any existing content at the target. A null stream from the resolver
        // becomes an IllegalStateException. Closing the ZipOutputStream writes the central
        // directory and closes the underlying stream.
        contentResolver.openOutputStream(outputUri, "wt")?.use { output ->
            ZipOutputStream(output.buffered()).use { zip ->
                writePackage(documentIds, packageName, zip, onProgress)
            }
        } ?: error("无法写入导出文件")
    }

    suspend fun createTemporaryPackage(
        documentIds: List<String>,
        packageName: String,
        onProgress: (ExportPackageProgress) -> Unit = {},
    ): ExportPackageResult = withContext(Dispatchers.IO) {
        // The package name is used as the file name as given, so an earlier export with the same
        // name in the cache directory is overwritten.
        val outputFile = File(exportTempDir(), packageName)
        outputFile.parentFile?.mkdirs()
        try {
            FileOutputStream(outputFile).use { output ->
                ZipOutputStream(output.buffered()).use { zip ->
                    writePackage(documentIds, packageName, zip, onProgress)
                }
            }
            // The count uses distinct ids, matching what writePackage exported; for example,
            // ["a","b","a"] gives 2.
            ExportPackageResult(
                file = outputFile,
                fileName = packageName,
                documentCount = documentIds.distinct().size,
            )
        } catch (throwable: Throwable) {
            // Remove the partially written archive before rethrowing
            outputFile.delete()
            // Cancellation exceptions also land here, so a cancelled export leaves no partial file
            // behind and the cancellation still propagates.
            throw throwable
        }
    }

    fun createSharePackageIntent(result: ExportPackageResult): Intent {
        // The authority must match a FileProvider declared by the app, and the file lives under
        // cacheDir/export_temp.
        val uri = FileProvider.getUriForFile(appContext, FILE_PROVIDER_AUTHORITY, result.file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, result.fileName)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the Uri in clipData as well lets FLAG_GRANT_READ_URI_PERMISSION cover it for
            // the receiving app, and not only the Uri in EXTRA_STREAM.
            clipData = ClipData.newUri(contentResolver, result.fileName, uri)
        }
    }

    fun defaultPackageName(documentTitle: String?, count: Int): String {
        // The timestamp has one-second resolution in device local time, so two calls within the
        // same second produce the same name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // For example, a count of 3 gives "ShinPDFReader_3docs_export_<timestamp>.shinpdf.zip". A
        // null or blank title comes out of sanitizeFileName as "document".
        val baseName = if (count > 1) {
            "ShinPDFReader_${count}docs"
        } else {
            documentTitle.orEmpty().sanitizeFileName().ifBlank { "ShinPDFReader" }
        }
        return "${baseName}_export_$timestamp.shinpdf.zip"
    }

    private suspend fun writePackage(
        documentIds: List<String>,
        packageName: String,
        zip: ZipOutputStream,
        onProgress: (ExportPackageProgress) -> Unit,
    ) {
        // distinct keeps the first occurrence of each id, so the archive follows the caller's
        // order.
        val uniqueIds = documentIds.distinct()
        if (uniqueIds.isEmpty()) throw IllegalArgumentException("没有可导出的文档")
        val manifestDocuments = JSONArray()

        uniqueIds.forEachIndexed { index, documentId ->
            currentCoroutineContext().ensureActive()
            // A single missing document aborts the whole package; no partial manifest is written.
            val documentWithTags = database.documentDao().getDocumentWithTags(documentId)
                ?: throw IllegalStateException("文档不存在：$documentId")
            val document = documentWithTags.document
            // Progress counts finished documents: document i reports i before it starts and i+1
            // after it ends, so the final report equals the total.
            onProgress(ExportPackageProgress(index, uniqueIds.size, "正在导出 ${document.title}"))

            val directory = "documents/${document.id.sanitizeFileName()}/"
            val pdfPath = "${directory}document.pdf"
            zip.putNextEntry(ZipEntry(pdfPath))
            // use closes only the PDF input. The zip stays open for the following entries.
            openPdfInputStream(document.uri).use { input -> input.copyToWithCancellation(zip) }
            zip.closeEntry()

            val metadata = buildDocumentMetadata(documentWithTags)
            val metadataPath = "${directory}metadata.json"
            zip.putNextEntry(ZipEntry(metadataPath))
            // The JSON is indented by 2 spaces and encoded as UTF-8.
            zip.write(metadata.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            manifestDocuments.put(
                JSONObject()
                    .put("id", document.id)
                    .put("title", document.title)
                    .put("path", pdfPath)
                    .put("metadataPath", metadataPath),
            )
            onProgress(ExportPackageProgress(index + 1, uniqueIds.size, "已导出 ${document.title}"))
        }

        // The manifest is written last, so it only appears once every document has been written.
        // createdAt is in epoch milliseconds.
        val manifest = JSONObject()
            .put("format", "ShinPDFReaderExport")
            .put("formatVersion", 1)
            .put("platform", "android")
            .put("createdAt", System.currentTimeMillis())
            .put("packageName", packageName)
            .put("documents", manifestDocuments)
        zip.putNextEntry(ZipEntry("shinpdf-export.json"))
        zip.write(manifest.toString(2).toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    private suspend fun buildDocumentMetadata(
        documentWithTags: DocumentWithTagsEntity,
    ): JSONObject {
        val document = documentWithTags.document
        // These three queries are run once per document, and every block for the document is
        // loaded before being grouped by page below.
        val bookmarks = database.bookmarkDao().getBookmarks(document.id)
        val ocrPages = database.ocrDao().getDocumentOcrPages(document.id)
        val ocrBlocks = database.ocrDao().getDocumentBlocks(document.id)
        val root = JSONObject()
            .put(
                "document",
                JSONObject()
                    .put("id", document.id)
                    .put("title", document.title)
                    .put("pageCount", document.pageCount)
                    .put("lastReadPage", document.lastReadPage)
                    .put("importedAt", document.importedAt)
                    .put("lastOpenedAt", document.lastOpenedAt)
                    .put("ocrStatus", document.ocrStatus)
                    .put("ocrProgress", document.ocrProgress)
                    .put("isFavorite", document.isFavorite),
            )
            .put("group", documentWithTags.group?.toJson() ?: JSONObject.NULL)
            .put(
                "tags",
                JSONArray().apply {
                    // Tags of type GROUP are left out here; the group goes in its own "group"
                    // field, which is JSON null when absent.
                    documentWithTags.tags.filter { it.type != "GROUP" }.forEach { put(it.toJson()) }
                },
            )
            .put(
                "bookmarks",
                JSONArray().apply {
                    // A null note is written as JSONObject.NULL, so the "note" key is always
                    // present.
                    bookmarks.forEach { bookmark ->
                        put(
                            JSONObject()
                                .put("id", bookmark.id)
                                .put("pageIndex", bookmark.pageIndex)
                                .put("note", bookmark.note ?: JSONObject.NULL)
                                .put("createdAt", bookmark.createdAt),
                        )
                    }
                },
            )
            .put(
                "ocr",
                JSONArray().apply {
                    // Blocks are matched to their page by pageIndex through a scan of the whole
                    // block list for each page, so the work grows with pages times blocks.
                    ocrPages.forEach { page ->
                        val blocks = ocrBlocks.filter { it.pageIndex == page.pageIndex }
                        put(
                            JSONObject()
                                .put("id", page.id)
                                .put("pageIndex", page.pageIndex)
                                .put("fullText", page.fullText)
                                .put(
                                    "segments",
                                    JSONArray().apply {
                                        // Segments are computed from fullText at export time, and
                                        // only each segment's text is kept.
                                        TextExplosionSegmenter.segment(page.fullText).forEach { put(it.text) }
                                    },
                                )
                                .put("createdAt", page.createdAt)
                                .put("updatedAt", page.updatedAt)
                                .put(
                                    "blocks",
                                    JSONArray().apply {
                                        blocks.forEach { block ->
                                            put(
                                                JSONObject()
                                                    .put("id", block.id)
                                                    .put("text", block.text)
                                                    .put("left", block.left)
                                                    .put("top", block.top)
                                                    .put("right", block.right)
                                                    .put("bottom", block.bottom),
                                            )
                                        }
                                    },
                                ),
                        )
                    }
                },
            )
        return root
    }

    private fun TagEntity.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("color", color)
            .put("createdAt", createdAt)
            .put("type", type)

    /**
     * file: Uris are opened directly from the path; every other scheme goes through the
     * ContentResolver. A null path or a null stream raises IllegalStateException.
     */
    private fun openPdfInputStream(uriString: String): InputStream =
        Uri.parse(uriString).let { uri ->
            when (uri.scheme) {
                "file" -> File(uri.path ?: error("无法读取 PDF 文件")).inputStream()
                else -> contentResolver.openInputStream(uri) ?: error("无法读取 PDF 文件")
            }
        }

    /**
     * Cancellation is checked before each read, so a cancelled export stops within one
     * DEFAULT_BUFFER_SIZE chunk. The output is neither flushed nor closed here.
     */
    private suspend fun InputStream.copyToWithCancellation(output: OutputStream) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            currentCoroutineContext().ensureActive()
            val bytesRead = read(buffer)
            // read returns -1 at end of stream; a zero-byte read just loops again.
            if (bytesRead < 0) break
            output.write(buffer, 0, bytesRead)
        }
    }

    private fun exportTempDir(): File =
        File(appContext.cacheDir, EXPORT_TEMP_DIR).also { it.mkdirs() }

    /**
     * Traced for " a/b:c. ": the replace gives " a_b_c. ", trim gives "a_b_c.", and trim('.')
     * gives "a_b_c". An input of only dots, such as "...", ends up as "document".
     */
    private fun String.sanitizeFileName(): String =
        replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_")
            .trim()
            .trim('.')
            .ifBlank { "document" }

    private companion object {
        /**
         * This value has to match the authority of the provider declared in the app manifest, or
         * getUriForFile fails.
         */
        private const val FILE_PROVIDER_AUTHORITY = "com.drataza.shinpdfreader.fileprovider"
        private const val EXPORT_TEMP_DIR = "export_temp"
    }
}
