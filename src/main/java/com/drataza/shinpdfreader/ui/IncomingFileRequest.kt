/*
 * Data class bundling an id, an IncomingFileKind and a list of Uris, compared by value.
 */
package com.drataza.shinpdfreader.ui

import android.net.Uri

internal data class IncomingFileRequest(
    val id: Long,
    val kind: IncomingFileKind,
    val uris: List<Uri>
)
