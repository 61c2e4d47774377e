/*
 * Builds a plain-text diagnostic report containing app version, device and OS build fields and the
 * most recent logcat lines, and suggests a timestamped file name to save it under. The package
 * lookup and the logcat read each run inside runCatching, so a failure becomes a fallback line in
 * the report instead of an exception.
 */
package com.drataza.shinpdfreader.core.common

import android.content.Context
import android.os.Build
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 收集可理解的错误上下文：应用版本、设备信息和最近一段 logcat。
 */
class ErrorLogService(context: Context) {
    private val appContext = context.applicationContext
    private val packageName = appContext.packageName
    private val dateFormatter = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM,
        DateFormat.MEDIUM,
    )

    /**
     * Runs on Dispatchers.IO because it does a package-manager lookup and blocks while reading a
     * child process's output.
     */
    suspend fun collectErrorLogText(): String = withContext(Dispatchers.IO) {
        val appInfo = runCatching {
            val packageInfo = appContext.packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName ?: "unknown"
            // longVersionCode exists only from API 28, so older devices fall back to the
            // deprecated int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            "versionName=$versionName, versionCode=$versionCode"
        }.getOrDefault("version=unknown")
        val logcat = runCatching {
            // "-d" dumps the buffer and exits rather than streaming, and "-t" keeps only the last
            // 800 lines. Merging stderr means logcat's own error text also ends up in the report.
            val process = ProcessBuilder("logcat", "-d", "-t", LOG_LINE_COUNT.toString())
                .redirectErrorStream(true)
                .start()
            // The whole output is read to EOF before the timed wait. The wait's return value is
            // not checked, so the text is returned either way.
            val text = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor(LOGCAT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            text
        }.getOrElse { error ->
            "无法读取 logcat：${error.message ?: error.javaClass.simpleName}"
        }

        buildString {
            appendLine("小新PDF浏览器错误日志")
            appendLine("导出时间：${dateFormatter.format(Date())}")
            appendLine("包名：$packageName")
            appendLine("应用：$appInfo")
            appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android：${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            appendLine()
            appendLine("===== 最近日志 =====")
            // Empty or whitespace-only output is replaced with a hint telling the user to
            // reproduce the problem and export again.
            appendLine(logcat.ifBlank { "系统未返回可读取日志。请复现问题后立即再次导出。" })
        }
    }

    fun defaultFileName(): String {
        // Locale.US keeps the digits ASCII on every device locale. The stamp has second
        // resolution, so two calls within the same second produce the same name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "ShinPDFReader_error_$stamp.txt"
    }

    private companion object {
        const val LOG_LINE_COUNT = 800
        const val LOGCAT_TIMEOUT_SECONDS = 3L
    }
}
