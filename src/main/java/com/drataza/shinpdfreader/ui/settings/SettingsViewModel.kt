package com.drataza.shinpdfreader.ui.settings

internal fun resourceText(
    resId: Int,
    vararg args: Any
): SettingsText = SettingsText.Resource(resId, args.toList())

internal fun rawText(text: String): SettingsText = SettingsText.Raw(text)

/**
 * Divides by 1024 up to GB; for example 1536 gives "1.5 KB", and zero or negative gives "0 B".
 */
fun Long.toReadableSize(): String {
    if (this <= 0L) return "0 B"
    val units = listOf("B", "KB", "MB", "GB")
    var value = toDouble()
    var index = 0
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index += 1
    }
    // Plain bytes print as whole numbers; larger units keep one decimal.
    return if (index == 0) "${value.toLong()} ${units[index]}"
    else "%.1f %s".format(value, units[index])
}
