/*
 * Carries text to export with its file name, tagged by a request id.
 */
package com.drataza.shinpdfreader.core.file

data class TextExportRequest(
    val requestId: Long,
    val fileName: String,
    val text: String
)
