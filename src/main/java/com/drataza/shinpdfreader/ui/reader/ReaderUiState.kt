/*
 * Holds the reader screen's state as one immutable value. Every field has a default, so a bare
 * instance has no document, zero pages, page zero current, a zoom scale of 1 and no pan offset.
 */
package com.drataza.shinpdfreader.ui.reader

import android.content.Intent
import android.graphics.Bitmap
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.core.pdf.PdfPageText
import com.drataza.shinpdfreader.core.pdf.PdfTextBlock
import com.drataza.shinpdfreader.core.pdf.PdfTextSearchResult
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.PageOcr

/**
 * As a data class, it is changed with copy, which keeps every field not named in the call. The
 * default search index of -1 sits beside an empty result list, so by default it points at no
 * entry. The Int-keyed maps and Int sets start empty, so a key exists only after a caller adds it.
 */
data class ReaderUiState(
    val document: Document? = null,
    val currentPage: Int = 0,
    val pageCount: Int = 0,
    val pageBitmaps: Map<Int, Bitmap> = emptyMap(),
    val loadingPages: Set<Int> = emptySet(),
    val zoomScale: Float = 1f,
    val panOffsetX: Float = 0f,
    val panOffsetY: Float = 0f,
    val scrollRequest: PageScrollRequest? = null,
    val bookmarks: List<Bookmark> = emptyList(),
    val currentBookmark: Bookmark? = null,
    val showBookmarkSheet: Boolean = false,
    val isOcrProcessing: Boolean = false,
    val visibleOcrResult: PageOcr? = null,
    val pendingTextExport: TextExportRequest? = null,
    val shareIntent: Intent? = null,
    val isNativeTextLoading: Boolean = false,
    val nativePageText: PdfPageText? = null,
    val nativeTextBlocks: Map<Int, List<PdfTextBlock>> = emptyMap(),
    val nativeTextLoadingPages: Set<Int> = emptySet(),
    val nativeTextSearchQuery: String = "",
    val nativeTextSearchHighlightPage: Int? = null,
    val nativeTextSearchHighlights: Map<Int, List<PdfTextBlock>> = emptyMap(),
    val nativeTextSearchResults: List<PdfTextSearchResult> = emptyList(),
    val nativeTextSearchResultIndex: Int = -1,
    val isNativeTextSearchNavigationLocked: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
