package com.drataza.shinpdfreader.core.sync

/**
 * Counts from one restore: documents restored versus documents skipped as already present.
 */
data class BackupRestoreResult(
    val restored: Int,
    val skipped: Int
)
