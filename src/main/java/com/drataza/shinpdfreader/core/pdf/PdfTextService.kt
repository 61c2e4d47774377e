package com.drataza.shinpdfreader.core.pdf

/**
 * Splits into whole code points, so a surrogate pair such as an emoji stays one entry; empty input
 * yields an empty list.
 */
private fun String.toCodePointStrings(): List<String> {
    if (isEmpty()) return emptyList()
    // Capacity is the UTF-16 length, an upper bound on the code point count.
    val characters = ArrayList<String>(length)
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        characters += String(Character.toChars(codePoint))
        index += Character.charCount(codePoint)
    }
    return characters
}
