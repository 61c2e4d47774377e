package com.drataza.shinpdfreader.core.common

/**
 * The error's own message when it has one, else the caller's fallback.
 */
fun Throwable.toUserMessage(fallback: String): String =
    message?.takeIf { it.isNotBlank() } ?: fallback
