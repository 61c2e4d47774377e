/*
 * Two-value enum that tags an IncomingFileRequest's kind as PDF or IMAGE.
 */
package com.drataza.shinpdfreader.ui

internal enum class IncomingFileKind {
    PDF,
    IMAGE
}
