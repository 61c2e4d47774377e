package com.drataza.shinpdfreader.ui.home

/**
 * A package export waiting for the save dialog; requestId keeps two equal requests distinct.
 */
data class PackageExportRequest(
    val requestId: Long,
    val fileName: String,
    val documentIds: List<String>
)
