/*
 * Flattens text to one trimmed line, turning control characters into spaces.
 */
package com.drataza.shinpdfreader.core.pdf

/**
 * Trim runs last, so leading or trailing control characters are removed.
 */
internal fun String.toPdfText(): String {
    return replace("\r", " ")
        .replace("\n", " ")
        .replace(Regex("[\\u0000-\\u001F]"), " ")
        .trim()
}
