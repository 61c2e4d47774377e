/*
 * Pairs two immutable counts, uploaded and skipped, as one result.
 */
package com.drataza.shinpdfreader.core.sync

data class WebDavSyncResult(
    val uploaded: Int,
    val skipped: Int
)
