/*
 * Restores documents from a zip backup chosen by Uri. The backup is first copied to a temp file,
 * then opened as a ZipFile, and its manifest lists each document's metadata JSON and PDF entry.
 * For each document, the PDF goes into the app files directory, a thumbnail is saved, and rows for
 * the document, tags, tag links, bookmarks and OCR are written through the database DAOs. Size and
 * count caps are checked twice: on the declared zip entry sizes, and again on the bytes actually
 * copied. A document whose id already exists is skipped, and a failure while restoring one
 * document removes that document's row and file and then rethrows, so documents restored before it
 * stay in place.
 */
package com.drataza.shinpdfreader.core.sync

import android.content.Context
import android.net.Uri
import com.drataza.shinpdfreader.core.database.AppDatabase
import com.drataza.shinpdfreader.core.file.ThumbnailCache
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.data.bookmark.BookmarkEntity
import com.drataza.shinpdfreader.data.document.DocumentEntity
import com.drataza.shinpdfreader.data.ocr.OcrBlockEntity
import com.drataza.shinpdfreader.data.ocr.PageOcrEntity
import com.drataza.shinpdfreader.data.tag.DocumentTagCrossRef
import com.drataza.shinpdfreader.data.tag.TagEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class DocumentBackupRestoreService(
    context: Context,
    private val database: AppDatabase,
    private val pdfService: PdfService,
    private val thumbnailCache: ThumbnailCache,
) {
    /**
     * Holds the application context, which lives as long as the process, for the filesDir and
     * cacheDir lookups below.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    /**
     * The backup is copied to a local file first because ZipFile needs a real File, and the
     * finally block deletes that copy whether the restore returns or throws.
     */
    suspend fun restoreBackup(
        backupUri: Uri,
        onProgress: (BackupRestoreProgress) -> Unit = {},
    ): BackupRestoreResult = withContext(Dispatchers.IO) {
        val backupFile = copyBackupToTempFile(backupUri)
        try {
            restoreFromZip(backupFile, onProgress)
        } finally {
            backupFile.delete()
        }
    }

    private suspend fun restoreFromZip(
        zipFile: File,
        onProgress: (BackupRestoreProgress) -> Unit,
    ): BackupRestoreResult {
        // Rejects an oversized archive before ZipFile parses it.
        if (zipFile.length() > MAX_BACKUP_ZIP_BYTES) {
            throw IllegalArgumentException("备份文件过大")
        }
        return ZipFile(zipFile).use { zip ->
            val manifestEntry = zip.getEntry(MANIFEST_NAME)
                ?: throw IllegalArgumentException("不是小新PDF浏览器备份文件")
            // The declared size is -1 when the zip does not record one, and that passes this
            // check, so readEntryText's counted copy enforces the same cap on the real bytes.
            validateEntrySize(manifestEntry, MAX_MANIFEST_ENTRY_BYTES)
            val manifest = JSONObject(zip.readEntryText(manifestEntry, MAX_MANIFEST_ENTRY_BYTES))
            // optString returns an empty string for a missing key, so a manifest without "format"
            // is rejected here too.
            if (manifest.optString("format") != "ShinPDFReaderExport") {
                throw IllegalArgumentException("备份格式不兼容")
            }

            val manifestEntries = manifest.optJSONArray("documents")
                ?: throw IllegalArgumentException("备份中没有文档清单")
            if (manifestEntries.length() > MAX_DOCUMENTS_PER_BACKUP) {
                throw IllegalArgumentException("备份中的文档数量过多")
            }
            var restoredCount = 0
            var skippedCount = 0
            for (index in 0 until manifestEntries.length()) {
                // Cancellation is checked between documents; a cancel inside one document's work
                // reaches the catch below and rolls that document back.
                currentCoroutineContext().ensureActive()
                val manifestDocument = manifestEntries.getJSONObject(index)
                val metadataPath = manifestDocument.getString("metadataPath")
                val pdfPath = manifestDocument.getString("path")
                // Both paths are checked before they are used as zip lookups or trusted as entry
                // names.
                metadataPath.validateBackupPath(".json")
                pdfPath.validateBackupPath(".pdf")
                val metadataEntry = zip.getEntry(metadataPath)
                    ?: throw IllegalArgumentException("备份缺少文档元数据")
                val pdfEntry = zip.getEntry(pdfPath)
                    ?: throw IllegalArgumentException("备份缺少 PDF 文件")
                validateEntrySize(metadataEntry, MAX_METADATA_ENTRY_BYTES)
                validateEntrySize(pdfEntry, MAX_PDF_ENTRY_BYTES)

                val metadata = JSONObject(zip.readEntryText(metadataEntry, MAX_METADATA_ENTRY_BYTES))
                val metadataDocument = metadata.getJSONObject("document")
                val originalDocumentId = metadataDocument.getString("id")
                // The fallback title is used only when the key is absent; an empty title is kept
                // as is, and sanitizeFileName then turns it into "document.pdf" for the file name.
                val title = metadataDocument.optString(
                    "title",
                    manifestDocument.optString("title", "恢复文档.pdf"),
                )
                onProgress(BackupRestoreProgress(index, manifestEntries.length(), "正在恢复 $title"))

                // Documents are matched by their backup id, so restoring the same backup twice
                // skips every document already present and still advances progress to index + 1.
                val existing = database.documentDao().getDocument(originalDocumentId)
                if (existing != null) {
                    skippedCount++
                    onProgress(BackupRestoreProgress(index + 1, manifestEntries.length(), "已跳过 $title"))
                    continue
                }

                // Tags are written before the try, so they remain even if this document's restore
                // fails later.
                val tagMap = restoreTags(metadata)
                val restoredPdfFile = createRestoredPdfFile(originalDocumentId, title)
                try {
                    // copyStream counts bytes and checks cancellation while writing, so a PDF
                    // entry with a missing or false declared size is still cut off at
                    // MAX_PDF_ENTRY_BYTES.
                    zip.getInputStream(pdfEntry).use { input ->
                        FileOutputStream(restoredPdfFile).use { output ->
                            copyStream(input, output, MAX_PDF_ENTRY_BYTES)
                        }
                    }
                    val restoredUri = Uri.fromFile(restoredPdfFile)
                    // A failed thumbnail render does not abort the restore.
                    val thumbnailPath = runCatching {
                        // Renders the first page; the bitmap is recycled in finally even when
                        // saving the thumbnail throws.
                        val bitmap = pdfService.renderPage(restoredUri, 0, 360)
                        try {
                            thumbnailCache.saveThumbnail(originalDocumentId, bitmap)
                        } finally {
                            bitmap.recycle()
                        }
                    }.getOrNull()
                    // A stored page count of 0, a negative count or a missing count makes the code
                    // ask the PDF itself.
                    val pageCount = metadataDocument.optInt("pageCount").takeIf { it > 0 }
                        ?: pdfService.getPageCount(restoredUri)
                    val originalGroupId = metadataDocument.optString("groupId")
                    // The document's own groupId is mapped through tagMap first, then the "group"
                    // object's id; if neither resolves, groupId is null.
                    val groupId = originalGroupId
                        .takeIf(String::isNotBlank)
                        ?.let(tagMap::get)
                        ?: metadata.optJSONObject("group")?.optString("id")?.let { tagMap[it] }

                    database.documentDao().insertDocument(
                        DocumentEntity(
                            id = originalDocumentId,
                            title = title,
                            uri = restoredUri.toString(),
                            pageCount = pageCount,
                            lastReadPage = metadataDocument.optInt("lastReadPage", 0)
                                .coerceIn(0, (pageCount - 1).coerceAtLeast(0)),
                            importedAt = metadataDocument.optLong("importedAt", System.currentTimeMillis()),
                            lastOpenedAt = metadataDocument.optNullableLong("lastOpenedAt"),
                            thumbnailPath = thumbnailPath,
                            ocrStatus = metadataDocument.optString("ocrStatus", "NONE"),
                            ocrProgress = metadataDocument.optInt("ocrProgress", 0).coerceIn(0, 100),
                            isFavorite = metadataDocument.optBoolean("isFavorite", false),
                            groupId = groupId,
                        ),
                    )
                    // Child rows are written after the document row they refer to.
                    restoreDocumentTags(originalDocumentId, metadata, tagMap)
                    restoreBookmarks(originalDocumentId, metadata)
                    restoreOcr(originalDocumentId, metadata)
                } catch (error: Throwable) {
                    // The row goes with its file, so a later restore does not skip it as existing.
                    withContext(NonCancellable) { database.documentDao().deleteDocument(originalDocumentId) }
                    restoredPdfFile.delete()
                    throw error
                }
                restoredCount++
                onProgress(BackupRestoreProgress(index + 1, manifestEntries.length(), "已恢复 $title"))
            }
            BackupRestoreResult(restoredCount, skippedCount)
        }
    }

    /**
     * Returns a map from each backup tag id to the id of the local tag it resolved to; the group
     * is resolved first, then the plain tags, with "GROUP" and "TAG" as their default types.
     */
    private suspend fun restoreTags(metadata: JSONObject): Map<String, String> {
        val idMap = linkedMapOf<String, String>()
        metadata.optJSONObject("group")?.let { group ->
            val tag = restoreTag(group, "GROUP")
            idMap[group.getString("id")] = tag.id
        }
        metadata.optJSONArray("tags")?.let { tags ->
            for (index in 0 until tags.length()) {
                val tagJson = tags.getJSONObject(index)
                val tag = restoreTag(tagJson, "TAG")
                idMap[tagJson.getString("id")] = tag.id
            }
        }
        return idMap
    }

    /**
     * An existing tag with the same id is returned unchanged, so its name, colour and type are not
     * overwritten. Otherwise a blank name becomes the default name and a blank or missing type
     * falls back to defaultType. After inserting, the tag is looked up by id, then by name and
     * type, and only then is the constructed entity returned.
     */
    private suspend fun restoreTag(tagJson: JSONObject, defaultType: String): TagEntity {
        val originalId = tagJson.getString("id")
        database.tagDao().getTag(originalId)?.let { return it }
        val name = tagJson.optString("name").trim().ifBlank { "未命名" }
        val type = tagJson.optString("type", defaultType).ifBlank { defaultType }
        val tag = TagEntity(
            id = originalId,
            name = name,
            color = tagJson.optNullableString("color"),
            createdAt = tagJson.optLong("createdAt", System.currentTimeMillis()),
            type = type,
        )
        database.tagDao().insertTag(tag)
        return database.tagDao().getTag(originalId)
            ?: database.tagDao().getTagByNameAndType(name, type)
            ?: tag
    }

    /**
     * Links the document only to tags that restoreTags resolved; an id missing from tagIdMap is
     * skipped rather than failing the restore.
     */
    private suspend fun restoreDocumentTags(
        documentId: String,
        metadata: JSONObject,
        tagIdMap: Map<String, String>,
    ) {
        val tags = metadata.optJSONArray("tags") ?: return
        for (index in 0 until tags.length()) {
            val originalTagId = tags.getJSONObject(index).getString("id")
            val resolvedTagId = tagIdMap[originalTagId] ?: continue
            database.tagDao().insertDocumentTagCrossRef(
                DocumentTagCrossRef(
                    documentId = documentId,
                    tagId = resolvedTagId,
                ),
            )
        }
    }

    /**
     * Bookmarks past MAX_BOOKMARKS_PER_DOCUMENT are ignored, and a bookmark with a blank or
     * missing id gets a new random UUID.
     */
    private suspend fun restoreBookmarks(documentId: String, metadata: JSONObject) {
        val bookmarks = metadata.optJSONArray("bookmarks") ?: return
        for (index in 0 until minOf(bookmarks.length(), MAX_BOOKMARKS_PER_DOCUMENT)) {
            val bookmark = bookmarks.getJSONObject(index)
            database.bookmarkDao().insertBookmark(
                BookmarkEntity(
                    id = bookmark.optString("id").ifBlank { UUID.randomUUID().toString() },
                    documentId = documentId,
                    pageIndex = bookmark.optInt("pageIndex", 0),
                    note = bookmark.optNullableString("note"),
                    createdAt = bookmark.optLong("createdAt", System.currentTimeMillis()),
                ),
            )
        }
    }

    /**
     * Pages past MAX_OCR_PAGES_PER_DOCUMENT and blocks past MAX_OCR_BLOCKS_PER_PAGE are ignored.
     * Each block takes its page's pageIndex rather than a value of its own, and each page and its
     * blocks go to replacePageOcr in one call.
     */
    private suspend fun restoreOcr(documentId: String, metadata: JSONObject) {
        val ocrPages = metadata.optJSONArray("ocr") ?: return
        for (ocrIndex in 0 until minOf(ocrPages.length(), MAX_OCR_PAGES_PER_DOCUMENT)) {
            val ocrPage = ocrPages.getJSONObject(ocrIndex)
            val pageIndex = ocrPage.optInt("pageIndex", 0)
            val pageOcr = PageOcrEntity(
                id = ocrPage.optString("id").ifBlank { UUID.randomUUID().toString() },
                documentId = documentId,
                pageIndex = pageIndex,
                fullText = ocrPage.optString("fullText"),
                createdAt = ocrPage.optLong("createdAt", System.currentTimeMillis()),
                updatedAt = ocrPage.optLong("updatedAt", System.currentTimeMillis()),
            )
            val blocks = mutableListOf<OcrBlockEntity>()
            val ocrBlocks = ocrPage.optJSONArray("blocks")
            if (ocrBlocks != null) {
                for (index in 0 until minOf(ocrBlocks.length(), MAX_OCR_BLOCKS_PER_PAGE)) {
                    val block = ocrBlocks.getJSONObject(index)
                    blocks += OcrBlockEntity(
                        id = block.optString("id").ifBlank { UUID.randomUUID().toString() },
                        documentId = documentId,
                        pageIndex = pageIndex,
                        text = block.optString("text"),
                        left = block.optDouble("left", 0.0).toFloat(),
                        top = block.optDouble("top", 0.0).toFloat(),
                        right = block.optDouble("right", 0.0).toFloat(),
                        bottom = block.optDouble("bottom", 0.0).toFloat(),
                    )
                }
            }
            database.ocrDao().replacePageOcr(pageOcr, blocks)
        }
    }

    /**
     * Locale.US keeps the digits ASCII; the time comes from the default time zone at the moment of
     * the call.
     */
    fun defaultBackupFileName(): String {
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "ShinPDFReader_backup_$timestamp.shinpdf.zip"
    }

    /**
     * For a title "a/b.PDF", sanitizing gives "a_b.PDF", which already ends in .pdf ignoring case,
     * so the base is "a_b" and the extension is "PDF". The first candidate is
     * restored_<id>_a_b.PDF, and if it exists the loop tries restored_<id>_a_b_1.PDF, then _2, and
     * so on until a free name is found.
     */
    private fun createRestoredPdfFile(originalId: String, title: String): File {
        val safeTitle = sanitizeFileName(title).let { name ->
            if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf"
        }
        val baseName = safeTitle.substringBeforeLast('.')
        val extension = safeTitle.substringAfterLast('.', "pdf")
        var file = File(appContext.filesDir, "restored_${originalId}_$safeTitle")
        var index = 1
        while (file.exists()) {
            file = File(appContext.filesDir, "restored_${originalId}_${baseName}_$index.$extension")
            index++
        }
        return file
    }

    /**
     * A null stream from openInputStream is turned into an error, and any failure deletes the
     * partly written temp file before rethrowing.
     */
    private fun copyBackupToTempFile(uri: Uri): File {
        val tempFile = File(appContext.cacheDir, "restore_${System.currentTimeMillis()}.shinpdf.zip")
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                tempFile.outputStream().use { output ->
                    copyStreamBlocking(input, output, MAX_BACKUP_ZIP_BYTES)
                }
            } ?: error("无法读取备份文件")
        } catch (error: Throwable) {
            tempFile.delete()
            throw error
        }
        return tempFile
    }

    /**
     * A path must already use forward slashes, be relative, contain neither "../" nor "/..", sit
     * under documents/ and end with the expected extension. "documents/a.pdf" passes, while
     * "documents/../a.pdf" and "documents\a.pdf" fail.
     */
    private fun String.validateBackupPath(expectedExtension: String) {
        val isSafe = this == replace('\\', '/') &&
            !startsWith('/') &&
            !contains("../") &&
            !contains("/..") &&
            startsWith("documents/") &&
            endsWith(expectedExtension, ignoreCase = true)
        require(isSafe) { "备份文件路径无效" }
    }

    private fun validateEntrySize(entry: ZipEntry, maxBytes: Long) {
        require(entry.size <= maxBytes) { "备份条目过大" }
    }

    /**
     * Reads the whole entry into memory, capped at maxBytes, and decodes it as UTF-8.
     */
    private fun ZipFile.readEntryText(entry: ZipEntry, maxBytes: Long): String =
        getInputStream(entry).use { input ->
            ByteArrayOutputStream().also { output ->
                copyStreamBlocking(input, output, maxBytes)
            }.toString(Charsets.UTF_8.name())
        }

    /**
     * Bytes are counted before the write, so the chunk that crosses maxBytes is never written;
     * with a limit of 10 and reads of 8 then 8, the second read makes the total 16 and throws.
     * Cancellation is checked once per buffer.
     */
    private suspend fun copyStream(input: InputStream, output: OutputStream, maxBytes: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var copiedBytes = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            copiedBytes += read
            if (copiedBytes > maxBytes) {
                throw IllegalArgumentException("备份条目过大")
            }
            output.write(buffer, 0, read)
        }
    }

    /**
     * Does the same counting as copyStream without the cancellation check, for callers that are
     * not suspend functions.
     */
    private fun copyStreamBlocking(input: InputStream, output: OutputStream, maxBytes: Long) {
        var copiedBytes = 0L
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copiedBytes += read
            if (copiedBytes > maxBytes) {
                throw IllegalArgumentException("备份文件过大")
            }
            output.write(buffer, 0, read)
        }
    }

    /**
     * Path separators, the reserved characters, CR, LF and tab become "_", and then whitespace and
     * leading or trailing dots are trimmed: "..report?.pdf" becomes "report_.pdf", and "..."
     * becomes blank and so "document.pdf".
     */
    private fun sanitizeFileName(name: String): String {
        val sanitized = name.replace(Regex("""[\\/:*?"<>|\r\n\t]"""), "_").trim().trim('.')
        return sanitized.ifBlank { "document.pdf" }
    }

    /**
     * Returns null for an absent key or a JSON null; any other value is coerced to its string
     * form, so 5 becomes "5".
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name) else null

    private fun JSONObject.optNullableLong(name: String): Long? =
        if (has(name) && !isNull(name)) optLong(name) else null

    /**
     * The products are computed in Long because 2 × 1024³ = 2,147,483,648 exceeds Int.MAX_VALUE.
     * The caps are 2 GiB for the whole archive, 1 GiB per PDF, 16 MiB per metadata entry and 4 MiB
     * for the manifest.
     */
    private companion object {
        const val MANIFEST_NAME = "shinpdf-export.json"
        const val MAX_BACKUP_ZIP_BYTES = 2L * 1024L * 1024L * 1024L
        const val MAX_MANIFEST_ENTRY_BYTES = 4L * 1024L * 1024L
        const val MAX_METADATA_ENTRY_BYTES = 16L * 1024L * 1024L
        const val MAX_PDF_ENTRY_BYTES = 1024L * 1024L * 1024L
        const val MAX_DOCUMENTS_PER_BACKUP = 2_000
        const val MAX_BOOKMARKS_PER_DOCUMENT = 20_000
        const val MAX_OCR_PAGES_PER_DOCUMENT = 20_000
        const val MAX_OCR_BLOCKS_PER_PAGE = 5_000
    }
}
