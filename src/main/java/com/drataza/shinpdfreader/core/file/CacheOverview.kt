/*
 * Byte sizes per cache category; the cleanable total adds four of them but not cacheBytes.
 */
package com.drataza.shinpdfreader.core.file

data class CacheOverview(
    val cacheBytes: Long,
    val thumbnailBytes: Long,
    val scanImageBytes: Long,
    val exportTempBytes: Long,
    val orphanBytes: Long,
) {
    val totalCleanableBytes: Long
        get() = thumbnailBytes + scanImageBytes + exportTempBytes + orphanBytes
}
