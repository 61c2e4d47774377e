package com.drataza.shinpdfreader.ui.reader

/**
 * A request to scroll the reader to a page; requestId tells two requests for the same page apart.
 */
data class PageScrollRequest(
    val pageIndex: Int,
    val requestId: Long
)
