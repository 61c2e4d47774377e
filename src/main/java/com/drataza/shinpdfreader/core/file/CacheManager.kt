/*
 * Measures and clears the app's disk caches: a thumbnail folder, a scan-image folder, export
 * temporaries spread over the cache and files directories, and orphaned thumbnails. Each public
 * suspend function switches to Dispatchers.IO and rebuilds its file set from the directory
 * helpers, so results reflect the disk at call time, and only the two base directories are kept as
 * state. getOverview sums the byte sizes of those sets, while the clear functions pass them to
 * deleteFiles, which reports entries removed and bytes freed. Callers supply the thumbnail paths
 * still in use, and every other file under the thumbnail folder counts as orphaned.
 */
package com.drataza.shinpdfreader.core.file

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class CacheManager(context: Context) {
    private val appContext = context.applicationContext
    private val cacheDir = appContext.cacheDir
    private val filesDir = appContext.filesDir

    /**
     * Export and orphan sizes come from the same lists that clearExportTempFiles and
     * clearOrphanFiles delete.
     */
    suspend fun getOverview(activeThumbnailPaths: Set<String>): CacheOverview = withContext(Dispatchers.IO) {
        val exportTempBytes = exportTempFiles().sumOf { it.sizeBytes() }
        val orphanBytes = orphanFiles(activeThumbnailPaths).sumOf { it.sizeBytes() }

        CacheOverview(
            cacheBytes = cacheDir.sizeBytes(),
            thumbnailBytes = thumbnailDir().sizeBytes(),
            scanImageBytes = scanImageDir().sizeBytes(),
            exportTempBytes = exportTempBytes,
            orphanBytes = orphanBytes,
        )
    }

    suspend fun clearThumbnails(): CacheCleanResult = withContext(Dispatchers.IO) {
        thumbnailDir().deleteContents()
    }

    suspend fun clearScanImages(): CacheCleanResult = withContext(Dispatchers.IO) {
        scanImageDir().deleteContents()
    }

    suspend fun clearExportTempFiles(): CacheCleanResult = withContext(Dispatchers.IO) {
        exportTempFiles().deleteFiles()
    }

    suspend fun clearOrphanFiles(activeThumbnailPaths: Set<String>): CacheCleanResult = withContext(Dispatchers.IO) {
        orphanFiles(activeThumbnailPaths).deleteFiles()
    }

    private fun thumbnailDir(): File = File(cacheDir, THUMBNAIL_DIR_NAME)

    private fun scanImageDir(): File = File(cacheDir, SCAN_IMAGE_DIR_NAME)

    private fun exportTempDir(): File = File(cacheDir, EXPORT_TEMP_DIR_NAME)

    private fun exportTempFiles(): List<File> {
        val cacheTempFiles = exportTempDir().walkFiles()
        val legacyTempFiles = listOf(
            File(filesDir, EXPORT_TEMP_DIR_NAME),
            File(filesDir, "exports")
        ).flatMap { it.walkFiles() }
        // Only top-level regular files of filesDir are checked; for example, report.TMP matches by
        // extension and export_1.pdf by prefix, and a null listing becomes an empty list.
        val temporaryFilesFallback = filesDir.listFiles()
            ?.filter { file ->
                file.isFile && (
                    file.extension.equals("tmp", ignoreCase = true) ||
                        file.extension.equals("part", ignoreCase = true) ||
                        file.name.startsWith("export_", ignoreCase = true) ||
                        file.name.startsWith("share_", ignoreCase = true)
                    )
            }
            .orEmpty()

        // Dropping repeated absolute paths keeps any file from being counted or deleted twice.
        return (cacheTempFiles + legacyTempFiles + temporaryFilesFallback).distinctBy { it.absolutePath }
    }

    // Thumbnails not referenced by any active path, plus known cache dirs that are left empty.
    private fun orphanFiles(activeThumbnailPaths: Set<String>): List<File> {
        // Canonical paths resolve links and relative segments, so the same file matches however it
        // was written; paths that fail to resolve are dropped.
        val activePaths = activeThumbnailPaths.mapNotNull { path ->
            runCatching { File(path).canonicalPath }.getOrNull()
        }.toSet()

        val orphanThumbnails = thumbnailDir().walkFiles().filter { file ->
            val path = runCatching { file.canonicalPath }.getOrNull()
            // A thumbnail whose own path cannot be resolved is kept, not treated as orphaned.
            path != null && path !in activePaths
        }

        // Empty folders add 0 bytes to orphanBytes, but each counts as one deleted entry when
        // cleared.
        val emptyKnownDirs = listOf(thumbnailDir(), scanImageDir(), exportTempDir())
            .filter { it.exists() && it.isDirectory && it.listFiles().orEmpty().isEmpty() }

        return orphanThumbnails + emptyKnownDirs
    }

    private fun File.deleteContents(): CacheCleanResult {
        if (!exists()) return CacheCleanResult(0, 0L)
        // Each top-level child, file or whole folder, counts as one deletion, and a null listing
        // yields zero for both fields.
        return listFiles()?.toList().orEmpty().deleteFiles()
    }

    private fun List<File>.deleteFiles(): CacheCleanResult {
        var deleted = 0
        var freed = 0L
        forEach { file ->
            val size = file.sizeBytes()
            // When deleteRecursively returns false, the entry earns no credit, even if part of it
            // was removed.
            if (file.deleteRecursively()) {
                deleted += 1
                freed += size
            }
        }
        return CacheCleanResult(deletedFiles = deleted, freedBytes = freed)
    }

    private fun File.sizeBytes(): Long {
        if (!exists()) return 0L
        if (isFile) return length()
        // Only regular files are summed, so an empty folder measures 0 bytes.
        return walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    private fun File.walkFiles(): List<File> {
        if (!exists()) return emptyList()
        if (isFile) return listOf(this)
        return walkTopDown().filter { it.isFile }.toList()
    }

    private companion object {
        const val THUMBNAIL_DIR_NAME = "pdf_thumbnails"
        const val SCAN_IMAGE_DIR_NAME = "scan_images"
        const val EXPORT_TEMP_DIR_NAME = "export_temp"
    }
}
