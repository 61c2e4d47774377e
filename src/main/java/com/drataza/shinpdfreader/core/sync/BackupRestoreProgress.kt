package com.drataza.shinpdfreader.core.sync

/**
 * Progress of a running job: current of total steps, with a message for the user.
 */
data class BackupRestoreProgress(
    val current: Int,
    val total: Int,
    val message: String
) {
    /**
     * The percent is clamped to 0..100, and a zero total gives 0. For example, 3 of 8 gives 37.
     */
    val percent: Int
        get() = if (total <= 0) 0 else (current * 100 / total).coerceIn(0, 100)
}
