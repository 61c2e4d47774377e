/*
 * Uploads chosen documents to a WebDAV server, one zip per document, and remembers what was last
 * sent so that unchanged documents can be skipped. uploadDocuments checks the configuration and
 * creates the remote directory once with a MKCOL request. Then, for each distinct id, it builds a
 * fingerprint from database rows and compares it with the value stored in SharedPreferences. If
 * the value differs or force is set, it packages the document, PUTs the zip with one retry and
 * records the new fingerprint. Every request uses Basic authentication and the same 30-second
 * connect and read timeouts.
 */
package com.drataza.shinpdfreader.core.sync

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.drataza.shinpdfreader.core.database.AppDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WebDAV 文档上传同步器。
 *
 * 每个文档使用独立 zip 上传到远端目录，远端目录固定为 ShinPDFReader。
 */
class WebDavSyncService(
    context: Context,
    private val database: AppDatabase,
    private val configStore: WebDavConfigStore,
    private val packageService: DocumentExportPackageService,
) {
    /**
     * Holds one fingerprint string per document under syncKey, written only after that document's
     * upload succeeds.
     */
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun uploadDocuments(
        documentIds: List<String>,
        force: Boolean,
        onProgress: (WebDavSyncProgress) -> Unit = {},
    ): WebDavSyncResult = withContext(Dispatchers.IO) {
        // Duplicate ids are dropped, so a document repeated in the input is processed once and
        // counts once in the progress total.
        val uniqueIds = documentIds.distinct()
        require(uniqueIds.isNotEmpty()) { "没有可上传的文档" }
        val config = configStore.read()
        check(config.isConfigured) { "请先配置 WebDAV" }
        // Only an https scheme passes, so a plain http address or one with no scheme fails before
        // any request is made.
        check(Uri.parse(config.serverUrl.trim()).scheme == "https") {
            "WebDAV 地址必须使用 HTTPS"
        }
        // Runs once per call, before the loop, so every file PUT below targets a directory that
        // the server has accepted or already has.
        ensureRemoteDirectory(config)

        var uploaded = 0
        var skipped = 0
        uniqueIds.forEachIndexed { index, documentId ->
            coroutineContext.ensureActive()
            // A document missing from the database is passed over silently and counted as neither
            // uploaded nor skipped.
            val entity = database.documentDao().getDocumentWithTags(documentId) ?: return@forEachIndexed
            val fingerprint = buildFingerprint(documentId)
            // With force false, an identical stored fingerprint means nothing relevant changed
            // since the last successful upload.
            if (!force && preferences.getString(syncKey(documentId), null) == fingerprint) {
                skipped++
                onProgress(WebDavSyncProgress(index + 1, uniqueIds.size, "已跳过 ${entity.document.title}"))
                return@forEachIndexed
            }

            // Packaging reports index rather than index + 1, because this item is not finished
            // yet; the skipped and uploaded messages report it as done.
            onProgress(WebDavSyncProgress(index, uniqueIds.size, "正在打包 ${entity.document.title}"))
            val exportResult = packageService.createTemporaryPackage(
                documentIds = listOf(documentId),
                packageName = packageService.defaultPackageName(entity.document.title, 1),
            )
            try {
                uploadWithRetry(config, exportResult.file)
                // Saved only after uploadWithRetry returns, so a failed upload leaves the old
                // fingerprint and the document is tried again on the next run.
                preferences.edit().putString(syncKey(documentId), fingerprint).apply()
                uploaded++
                onProgress(WebDavSyncProgress(index + 1, uniqueIds.size, "已上传 ${entity.document.title}"))
            } finally {
                // The temporary zip is removed whether the upload succeeded or threw.
                exportResult.file.delete()
            }
        }
        WebDavSyncResult(uploaded = uploaded, skipped = skipped)
    }

    /**
     * Joins with "#" every value whose change should trigger a re-upload, such as reading
     * position, OCR state, favourite flag, group, tags and bookmarks.
     */
    private suspend fun buildFingerprint(documentId: String): String {
        val entity = database.documentDao().getDocumentWithTags(documentId) ?: return documentId
        val bookmarks = database.bookmarkDao().getBookmarks(documentId)
        val ocrPages = database.ocrDao().getDocumentOcrPages(documentId)
        // Empty collections fall back to 0L, so a document with no OCR pages or bookmarks still
        // yields a stable string.
        val ocrUpdatedAt = ocrPages.maxOfOrNull { it.updatedAt } ?: 0L
        val bookmarkUpdatedAt = bookmarks.maxOfOrNull { it.createdAt } ?: 0L
        val tagUpdatedAt = maxOf(
            entity.tags.maxOfOrNull { it.createdAt } ?: 0L,
            entity.group?.createdAt ?: 0L,
        )
        return listOf(
            entity.document.id,
            entity.document.title,
            entity.document.pageCount,
            entity.document.lastReadPage,
            entity.document.lastOpenedAt ?: 0L,
            entity.document.ocrStatus,
            entity.document.ocrProgress,
            entity.document.isFavorite,
            entity.document.groupId ?: "",
            ocrUpdatedAt,
            bookmarkUpdatedAt,
            tagUpdatedAt,
            entity.tags.sortedBy { it.id }.joinToString("|") { "${it.id}:${it.name}:${it.type}" },
            // The bookmarks themselves, as deleting an older one leaves the newest createdAt as is.
            bookmarks.sortedBy { it.id }.joinToString("|") { "${it.id}:${it.pageIndex}:${it.note}" },
        ).joinToString(separator = "#")
    }

    /**
     * Makes two attempts in total; cancellation is checked before each one, and if both fail the
     * error from the second is thrown.
     */
    private suspend fun uploadWithRetry(config: WebDavConfig, file: File) {
        var attempt = 0
        var lastError: Throwable? = null
        while (attempt < 2) {
            currentCoroutineContext().ensureActive()
            try {
                uploadFile(config, file)
                return
            } catch (error: Throwable) {
                lastError = error
            }
            attempt++
        }
        throw lastError ?: IllegalStateException("WebDAV 上传失败")
    }

    private suspend fun uploadFile(config: WebDavConfig, file: File) {
        val url = fileUrl(config, file.name)
        val connection = openConnection(config, url, "PUT")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/zip")
            // The Content-Length is fixed to the file size, so the body is streamed without being
            // buffered in memory; the bytes written must match that size exactly.
            connection.setFixedLengthStreamingMode(file.length())
            file.inputStream().use { input ->
                connection.outputStream.use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Checked per buffer, so cancelling the coroutine stops a large upload
                        // between chunks.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Reading the status here completes the request; only 200, 201 and 204 count as
            // success.
            val code = connection.responseCode
            if (code !in listOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT)) {
                error("WebDAV 上传失败：$code")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocking call; it runs on the IO dispatcher because uploadDocuments calls it inside
     * withContext.
     */
    private fun ensureRemoteDirectory(config: WebDavConfig) {
        // HttpURLConnection refuses the MKCOL method, so this one request goes through OkHttp.
        val request = Request.Builder().url(directoryUrl(config)).method("MKCOL", null)
            .header("Authorization", basicAuth(config.username, config.password)).build()
        val client = OkHttpClient.Builder().connectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS).build()
        client.newCall(request).execute().use { response ->
            val code = response.code
            // Under WebDAV semantics, 405 on MKCOL usually means the collection already exists, so
            // it is treated like a success here along with 409.
            if (code !in listOf(
                    HttpURLConnection.HTTP_CREATED,
                    HttpURLConnection.HTTP_OK,
                    HttpURLConnection.HTTP_CONFLICT,
                    HttpURLConnection.HTTP_NO_CONTENT,
                    HttpURLConnection.HTTP_BAD_METHOD,
                )
            ) {
                error("创建 WebDAV 目录失败：$code")
            }
        }
    }

    private fun openConnection(config: WebDavConfig, urlString: String, method: String): HttpURLConnection {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.setRequestProperty("Authorization", basicAuth(config.username, config.password))
        return connection
    }

    private fun directoryUrl(config: WebDavConfig): String {
        return "${config.serverUrl.trim().trimEnd('/')}/$REMOTE_DIR"
    }

    private fun fileUrl(config: WebDavConfig, fileName: String): String {
        // URLEncoder writes spaces as "+", which is form encoding, so they are turned into "%20"
        // for a URL path: "My Doc.zip" becomes "My%20Doc.zip".
        val encoded = URLEncoder.encode(fileName, Charsets.UTF_8.name()).replace("+", "%20")
        return "${directoryUrl(config)}/$encoded"
    }

    private fun basicAuth(username: String, password: String): String {
        // NO_WRAP keeps the token on one line; a line break would corrupt the header value.
        val token = Base64.encodeToString(
            "$username:$password".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        return "Basic $token"
    }

    /**
     * Prefixes the id so fingerprint keys stay distinct within the preferences file.
     */
    private fun syncKey(documentId: String): String = "doc_$documentId"

    private companion object {
        const val PREFS_NAME = "webdav_sync_state"
        const val REMOTE_DIR = "ShinPDFReader"
        const val TIMEOUT_MS = 30_000
    }
}
