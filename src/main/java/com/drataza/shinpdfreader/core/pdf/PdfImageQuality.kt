/*
 * Three image quality presets, each pairing a display label with a maximum decode size, falling
 * from 6000 to 1800.
 */
package com.drataza.shinpdfreader.core.pdf

enum class PdfImageQuality(
    val label: String,
    val maxDecodeSize: Int
) {
    ORIGINAL(
        label = "原图优先",
        maxDecodeSize = 6000
    ),
    BALANCED(
        label = "均衡",
        maxDecodeSize = 3600
    ),
    SMALL_FILE(
        label = "小文件",
        maxDecodeSize = 1800
    )
}
