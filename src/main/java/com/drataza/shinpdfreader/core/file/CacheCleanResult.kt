/*
 * Counts entries removed and bytes freed by one cache-clearing call.
 */
package com.drataza.shinpdfreader.core.file

data class CacheCleanResult(
    val deletedFiles: Int,
    val freedBytes: Long,
)
