package com.drataza.shinpdfreader.core.sync

import java.io.File

/**
 * A package written to a file, with the name it is offered under.
 */
data class ExportPackageResult(
    val file: File,
    val fileName: String,
    val documentCount: Int
)
