/*
 * Pairs an identifier with a file name for a pending backup export.
 */
package com.drataza.shinpdfreader.ui.settings

data class BackupExportRequest(
    val requestId: Long,
    val fileName: String
)
