/*
 * Backs the PDF reader screen by holding one immutable ReaderUiState in a StateFlow, where every
 * action replaces it through update with a changed copy. The init block loads the document, sets
 * the start page and then keeps collecting bookmarks. Most work runs in viewModelScope, and
 * results are written back into the state rather than returned. Several flows have two steps: a
 * request object is put into the state, the UI acts on it and then calls a method to clear it.
 * Pages, OCR and search all depend on the document URI, so they do nothing until loading has
 * finished.
 */
package com.drataza.shinpdfreader.ui.reader

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.common.toUserMessage
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.core.ocr.OcrService
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.core.pdf.PdfTextService
import com.drataza.shinpdfreader.domain.model.Bookmark
import com.drataza.shinpdfreader.domain.model.OcrTextBlock
import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.domain.usecase.DeleteBookmarkUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.GetPageOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveBookmarksUseCase
import com.drataza.shinpdfreader.domain.usecase.SaveBookmarkUseCase
import com.drataza.shinpdfreader.domain.usecase.SavePageOcrUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateLastReadPageUseCase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reader state: opens the document at its last-read page or at the requested one, renders the
 * visible pages, keeps zoom and pan, bookmarks, page OCR with corrections, OCR export and share,
 * the page's native text and the native text search.
 */
class ReaderViewModel(
    private val documentId: String,
    private val searchTargetPageIndex: Int?,
    private val getDocumentUseCase: GetDocumentUseCase,
    private val updateLastReadPageUseCase: UpdateLastReadPageUseCase,
    private val observeBookmarksUseCase: ObserveBookmarksUseCase,
    internal val saveBookmarkUseCase: SaveBookmarkUseCase,
    private val deleteBookmarkUseCase: DeleteBookmarkUseCase,
    private val getPageOcrUseCase: GetPageOcrUseCase,
    internal val savePageOcrUseCase: SavePageOcrUseCase,
    private val ocrService: OcrService,
    private val pdfService: PdfService,
    private val pdfTextService: PdfTextService,
    private val exportService: ExportService,
) : ViewModel() {
    /**
     * Internal, so code elsewhere in the module can update the state as well; the UI reads only
     * the read-only uiState below.
     */
    internal val _uiState = MutableStateFlow(ReaderUiState(isLoading = true))
    val uiState: StateFlow<ReaderUiState> = _uiState.asStateFlow()
    /**
     * Goes up with every scroll request, so two requests for the same page still differ from each
     * other.
     */
    private var scrollRequestId = 0L
    /**
     * Gives each pending text export its own id in the same way.
     */
    private var exportRequestId = 0L
    /**
     * The one running search, kept so that a newer query or a clear can cancel it.
     */
    private var searchJob: Job? = null

    init {
        // A missing document and any exception from the lookups both end in onFailure, where they
        // become the state's error message.
        viewModelScope.launch {
            runCatching {
                val document = getDocumentUseCase(documentId) ?: error("文档不存在")
                // A stored page count of zero or less counts as unknown, so the count is read from
                // the PDF itself. For example, with 0 stored and 12 pages in the file, pageCount
                // is 12; with 0 pages, the clamp below gives start page 0.
                val pageCount = document.pageCount.takeIf { it > 0 }
                    ?: pdfService.getPageCount(Uri.parse(document.uri))
                document to pageCount
            }.onSuccess { (document, pageCount) ->
                // A page asked for by a search hit wins over the last-read page; both are clamped.
                val startPage = (searchTargetPageIndex ?: document.lastReadPage)
                    .coerceIn(0, (pageCount - 1).coerceAtLeast(0))
                // Opening counts as reading: it is recorded before the pages show, so no later
                // page turn is overwritten by it.
                runCatching { updateLastReadPageUseCase(documentId, startPage) }
                _uiState.update {
                    it.copy(
                        document = document,
                        pageCount = pageCount,
                        currentPage = startPage,
                        isLoading = false,
                        scrollRequest = PageScrollRequest(startPage, ++scrollRequestId)
                    )
                }
                // Collection suspends this coroutine for as long as the scope lives, so it has to
                // be the last step of the init work.
                observeBookmarksUseCase(document.id).collect(BookmarksCollector(this@ReaderViewModel))
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                // A cancelled load leaves the state alone; any other failure stops the spinner and
                // shows the message.
                _uiState.update { it.copy(isLoading = false, errorMessage = error.toUserMessage("打开 PDF 失败")) }
            }
        }
    }

    /**
     * This is null until init has put the document into the state, so every method that needs it
     * returns early before then.
     */
    private fun documentUri(): Uri? = _uiState.value.document?.uri?.let(Uri::parse)

    /** Renders the visible pages not yet rendered and drops bitmaps far from them. */
    fun onVisiblePagesChanged(pages: List<Int>) {
        val uri = documentUri() ?: return
        // Bitmaps stay cached for the visible range plus three pages on each side. For example,
        // visible pages 10 to 12 keep 7..15 and drop everything else.
        val keep = (pages.min() - KEPT_PAGES_AROUND)..(pages.max() + KEPT_PAGES_AROUND)
        _uiState.update { state -> state.copy(pageBitmaps = state.pageBitmaps.filterKeys { it in keep }) }
        pages.forEach { page ->
            val state = _uiState.value
            // A page that is already rendered or still rendering is skipped, so repeated
            // visibility events never start a second render of it.
            if (page in state.pageBitmaps || page in state.loadingPages) return@forEach
            // The page is marked as loading before the coroutine starts, so the next call in this
            // loop or a later call sees it at once.
            _uiState.update { it.copy(loadingPages = it.loadingPages + page) }
            viewModelScope.launch {
                // A failed render is not cached, so the page is only removed from loadingPages,
                // and the next visibility change tries it again.
                val bitmap = runCatching { pdfService.renderPage(uri, page, PAGE_RENDER_WIDTH_PX) }.getOrNull()
                _uiState.update {
                    it.copy(
                        loadingPages = it.loadingPages - page,
                        pageBitmaps = if (bitmap != null) it.pageBitmaps + (page to bitmap) else it.pageBitmaps
                    )
                }
            }
        }
    }

    /** The first visible page is the current one; it is kept as the document's last-read page. */
    fun onVisiblePageChanged(page: Int) {
        // Nothing is done only when the page is already current and also matches the document's
        // stored last-read page.
        if (page == _uiState.value.currentPage && _uiState.value.document?.lastReadPage == page) return
        _uiState.update { state ->
            state.copy(currentPage = page, currentBookmark = state.bookmarks.firstOrNull { it.pageIndex == page })
        }
        // A failure to store the last-read page is ignored on purpose, so reading goes on.
        viewModelScope.launch { runCatching { updateLastReadPageUseCase(documentId, page) } }
    }

    /** Pinch zoom between 1x and 5x, and pan; at 1x the page is not offset. */
    fun onTransformZoom(zoom: Float, panX: Float, panY: Float, centroidX: Float, centroidY: Float) {
        _uiState.update { state ->
            val scale = (state.zoomScale * zoom).coerceIn(MIN_ZOOM, MAX_ZOOM)
            // At the minimum scale the pan is reset to zero, so the page does not stay shifted
            // after zooming out.
            if (scale <= MIN_ZOOM) {
                state.copy(zoomScale = MIN_ZOOM, panOffsetX = 0f, panOffsetY = 0f)
            } else {
                state.copy(zoomScale = scale, panOffsetX = state.panOffsetX + panX, panOffsetY = state.panOffsetY + panY)
            }
        }
    }

    fun jumpToPage(page: Int) {
        val state = _uiState.value
        if (state.pageCount <= 0) return
        // Out-of-range pages are clamped. For example, page 40 in a 25-page document becomes 24,
        // and -3 becomes 0.
        val target = page.coerceIn(0, state.pageCount - 1)
        // A fresh id makes each request unequal to the one before, so the StateFlow emits it even
        // when the same page is asked for twice.
        _uiState.update { it.copy(scrollRequest = PageScrollRequest(target, ++scrollRequestId)) }
    }

    /**
     * The UI calls this once it has scrolled, so the same request is not replayed on a later
     * recomposition.
     */
    fun onScrollRequestHandled() {
        _uiState.update { it.copy(scrollRequest = null) }
    }

    fun showBookmarkSheet() {
        _uiState.update { it.copy(showBookmarkSheet = true) }
    }

    fun hideBookmarkSheet() {
        _uiState.update { it.copy(showBookmarkSheet = false) }
    }

    /** Adds a bookmark to the current page, or changes the note of the one it has. */
    fun saveBookmark(note: String) {
        val state = _uiState.value
        val document = state.document ?: return
        // The state snapshot and its currentBookmark are captured before the launch, so a page
        // turn during the save does not change which page the bookmark is for. The note is trimmed
        // first.
        viewModelScope.launch { persistBookmark(state.currentBookmark, document, state, note.trim()) }
    }

    fun deleteBookmark(bookmark: Bookmark) {
        viewModelScope.launch {
            // Only a failure changes the state here; success writes nothing directly.
            runCatching { deleteBookmarkUseCase(bookmark.id) }
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.toUserMessage("删除书签失败")) } }
        }
    }

    fun openBookmark(bookmark: Bookmark) {
        hideBookmarkSheet()
        jumpToPage(bookmark.pageIndex)
    }

    /** Recognizes the current page and stores the result, which is then shown. */
    fun ocrCurrentPage() {
        val state = _uiState.value
        val uri = documentUri() ?: return
        if (state.isOcrProcessing) return
        // The page is fixed now, so OCR still targets this page if the user turns pages while it
        // runs.
        val page = state.currentPage
        viewModelScope.launch {
            _uiState.update { it.copy(isOcrProcessing = true, errorMessage = null) }
            runCatching {
                val bitmap = pdfService.renderPage(uri, page, OCR_RENDER_WIDTH_PX)
                // getOrThrow turns a failed recognition result into an exception for the
                // surrounding runCatching. The finally block recycles the bitmap on both success
                // and failure.
                val result = try {
                    ocrService.recognize(bitmap).getOrThrow()
                } finally {
                    bitmap.recycle()
                }
                // One timestamp is used for both createdAt and updatedAt of a new result.
                val now = System.currentTimeMillis()
                // The page record and each of its blocks get new random ids, and the blocks repeat
                // the document id and page index.
                val pageOcr = PageOcr(
                    id = UUID.randomUUID().toString(),
                    documentId = documentId,
                    pageIndex = page,
                    fullText = result.fullText,
                    createdAt = now,
                    updatedAt = now,
                    blocks = result.blocks.map { block ->
                        OcrTextBlock(UUID.randomUUID().toString(), documentId, page, block.text, block.left, block.top, block.right, block.bottom)
                    }
                )
                // The result is shown only after it has been saved; a failed save goes to
                // onFailure, and nothing is shown.
                savePageOcrUseCase(pageOcr)
                pageOcr
            }.onSuccess { pageOcr ->
                _uiState.update { it.copy(isOcrProcessing = false, visibleOcrResult = pageOcr) }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update { it.copy(isOcrProcessing = false, errorMessage = error.toUserMessage("OCR 识别失败")) }
            }
        }
    }

    /** Shows the stored OCR of the current page, if it has any. */
    fun showStoredOcr() {
        val page = _uiState.value.currentPage
        viewModelScope.launch {
            runCatching { getPageOcrUseCase(documentId, page) }
                .onSuccess { pageOcr ->
                    _uiState.update {
                        // When there is no stored result, a message is shown and any OCR result
                        // already on screen stays.
                        if (pageOcr == null) it.copy(errorMessage = "本页暂无 OCR 结果") else it.copy(visibleOcrResult = pageOcr)
                    }
                }
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.toUserMessage("读取 OCR 失败")) } }
        }
    }

    fun dismissOcrResult() {
        _uiState.update { it.copy(visibleOcrResult = null) }
    }

    /** Saves the corrected text of the shown OCR result. */
    fun saveOcrCorrection(text: String) {
        // The correction applies to whichever OCR result is on screen now, and the text is trimmed
        // before saving.
        val pageOcr = _uiState.value.visibleOcrResult ?: return
        viewModelScope.launch { saveVisibleOcrText(pageOcr, text.trim()) }
    }

    fun exportOcrText() {
        val state = _uiState.value
        val pageOcr = state.visibleOcrResult ?: return
        val title = state.document?.title.orEmpty()
        // Export works in two steps: this puts a request with a file name and text into the state,
        // and after the UI gets a target URI it calls exportPendingText. A missing document gives
        // an empty title.
        _uiState.update {
            it.copy(
                pendingTextExport = TextExportRequest(
                    requestId = ++exportRequestId,
                    fileName = exportService.singlePageOcrFileName(title, pageOcr.pageIndex),
                    text = exportService.buildSinglePageOcrText(title, pageOcr.pageIndex, pageOcr.fullText)
                )
            )
        }
    }

    /**
     * Only the text already built in the pending request is written; the current OCR result is not
     * read again.
     */
    fun exportPendingText(uri: Uri) {
        val request = _uiState.value.pendingTextExport ?: return
        viewModelScope.launch {
            // The request is cleared only on success, so after a failure the same request stays
            // and can be retried.
            runCatching { exportService.writeTextToUri(uri, request.text) }
                .onSuccess { _uiState.update { it.copy(pendingTextExport = null, errorMessage = "已导出 OCR 文本") } }
                .onFailure { error -> _uiState.update { it.copy(errorMessage = error.toUserMessage("导出失败")) } }
        }
    }

    fun cancelPendingTextExport() {
        _uiState.update { it.copy(pendingTextExport = null) }
    }

    fun shareOcrText() {
        val state = _uiState.value
        val pageOcr = state.visibleOcrResult ?: return
        val title = state.document?.title.orEmpty()
        val text = exportService.buildSinglePageOcrText(title, pageOcr.pageIndex, pageOcr.fullText)
        // The share intent is put into the state for the UI to start, and it is removed by
        // clearShareIntent. With an empty title the chooser title is " OCR".
        _uiState.update { it.copy(shareIntent = exportService.createShareTextIntent(text, "$title OCR")) }
    }

    fun clearShareIntent() {
        _uiState.update { it.copy(shareIntent = null) }
    }

    /** Loads the current page's own text, for copying it whole. */
    fun loadNativePageText() {
        val uri = documentUri() ?: return
        val page = _uiState.value.currentPage
        viewModelScope.launch {
            _uiState.update { it.copy(isNativeTextLoading = true) }
            runCatching { pdfTextService.extractPageText(uri, page) }
                .onSuccess { text -> _uiState.update { it.copy(isNativeTextLoading = false, nativePageText = text) } }
                .onFailure { error ->
                    _uiState.update { it.copy(isNativeTextLoading = false, errorMessage = error.toUserMessage("读取页面文字失败")) }
                }
        }
    }

    fun dismissNativePageText() {
        _uiState.update { it.copy(nativePageText = null) }
    }

    /** Loads a page's text blocks once, for selecting text on the page. */
    fun loadNativeTextBlocks(page: Int) {
        val uri = documentUri() ?: return
        val state = _uiState.value
        // A page's blocks are loaded at most once: a stored entry or a running load for that page
        // returns here.
        if (page in state.nativeTextBlocks || page in state.nativeTextLoadingPages) return
        _uiState.update { it.copy(nativeTextLoadingPages = it.nativeTextLoadingPages + page) }
        viewModelScope.launch {
            // A failure is stored as an empty list, so that page is not asked for again.
            val blocks = runCatching { pdfTextService.extractPageTextBlocks(uri, page) }.getOrDefault(emptyList())
            _uiState.update {
                it.copy(
                    nativeTextLoadingPages = it.nativeTextLoadingPages - page,
                    nativeTextBlocks = it.nativeTextBlocks + (page to blocks)
                )
            }
        }
    }

    /** Searches the document's own text; the first hit is selected and shown. */
    fun searchNativeText(query: String) {
        val uri = documentUri() ?: return
        val keyword = query.trim()
        // Any running search is cancelled first, even when the new query is empty and only clears
        // the search.
        searchJob?.cancel()
        if (keyword.isEmpty()) {
            clearNativeTextSearch()
            return
        }
        searchJob = viewModelScope.launch {
            // The old query's highlights go, so each page highlights the new one when it is shown.
            _uiState.update {
                // Navigation is locked while the search runs, so next and previous cannot pick
                // from the old result list.
                it.copy(nativeTextSearchQuery = keyword, nativeTextSearchHighlights = emptyMap(), isNativeTextSearchNavigationLocked = true)
            }
            runCatching { pdfTextService.searchText(uri, keyword) }
                .onSuccess { results ->
                    _uiState.update {
                        it.copy(
                            nativeTextSearchResults = results,
                            nativeTextSearchResultIndex = -1,
                            isNativeTextSearchNavigationLocked = false,
                            errorMessage = if (results.isEmpty()) "未找到 “$keyword”" else it.errorMessage
                        )
                    }
                    // Index -1 first means that selecting hit 0 here goes through the same path as
                    // later navigation.
                    if (results.isNotEmpty()) selectNativeTextSearchResult(0)
                }
                .onFailure { error ->
                    if (error is CancellationException) return@onFailure
                    // A cancelled search leaves the state to the search that replaced it; any
                    // other failure unlocks navigation and shows the message.
                    _uiState.update {
                        it.copy(isNativeTextSearchNavigationLocked = false, errorMessage = error.toUserMessage("搜索失败"))
                    }
                }
        }
    }

    /** Selects one hit: its page is shown with the query highlighted there. */
    fun selectNativeTextSearchResult(index: Int) {
        val state = _uiState.value
        // An index out of range, or no document, makes this a no-op.
        val result = state.nativeTextSearchResults.getOrNull(index) ?: return
        val uri = documentUri() ?: return
        // The index and the highlight page are set before the scroll, so the page shows as
        // highlighted as soon as it appears.
        _uiState.update { it.copy(nativeTextSearchResultIndex = index, nativeTextSearchHighlightPage = result.pageIndex) }
        jumpToPage(result.pageIndex)
        // This checks the highlights held in the snapshot, so a page already fetched for this
        // query is not fetched again.
        if (result.pageIndex in state.nativeTextSearchHighlights) return
        viewModelScope.launch {
            val highlights = runCatching {
                pdfTextService.extractPageTextMatches(uri, result.pageIndex, state.nativeTextSearchQuery)
            }.getOrDefault(emptyList())
            // Highlights that come after a new search started belong to the old query and are dropped.
            _uiState.update {
                // The query captured before the launch is compared with the current one. For
                // example, if "cat" was replaced by "dog" while this ran, the "cat" highlights are
                // dropped.
                if (it.nativeTextSearchQuery != state.nativeTextSearchQuery) it
                else it.copy(nativeTextSearchHighlights = it.nativeTextSearchHighlights + (result.pageIndex to highlights))
            }
        }
    }

    fun nextNativeTextSearchResult() {
        val state = _uiState.value
        // This does nothing while a search is still running or when there are no hits.
        if (state.nativeTextSearchResults.isEmpty() || state.isNativeTextSearchNavigationLocked) return
        // This wraps around. With 3 hits, index 2 goes to 0, and index -1 goes to 0.
        selectNativeTextSearchResult((state.nativeTextSearchResultIndex + 1) % state.nativeTextSearchResults.size)
    }

    fun previousNativeTextSearchResult() {
        val state = _uiState.value
        if (state.nativeTextSearchResults.isEmpty() || state.isNativeTextSearchNavigationLocked) return
        val size = state.nativeTextSearchResults.size
        // Adding size keeps the value non-negative before the modulo. With 3 hits, index 0 goes to
        // (0 - 1 + 3) % 3 = 2.
        selectNativeTextSearchResult((state.nativeTextSearchResultIndex - 1 + size) % size)
    }

    fun clearNativeTextSearch() {
        // Cancelling first stops a running search from writing its results over the cleared state.
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                nativeTextSearchQuery = "",
                nativeTextSearchResults = emptyList(),
                nativeTextSearchResultIndex = -1,
                nativeTextSearchHighlightPage = null,
                nativeTextSearchHighlights = emptyMap(),
                isNativeTextSearchNavigationLocked = false
            )
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    /**
     * The factory passes the document id, the optional search page and the shared services from
     * AppContainer into the view model.
     */
    class Factory(
        private val documentId: String,
        private val searchTargetPageIndex: Int?,
        private val appContainer: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class the reader view model cannot be assigned to fails here, so the unchecked
            // cast below returns only a ReaderViewModel.
            require(modelClass.isAssignableFrom(ReaderViewModel::class.java)) {
                "Unknown ViewModel class: ${modelClass.name}"
            }
            return ReaderViewModel(
                documentId = documentId,
                searchTargetPageIndex = searchTargetPageIndex,
                getDocumentUseCase = appContainer.getDocumentUseCase,
                updateLastReadPageUseCase = appContainer.updateLastReadPageUseCase,
                observeBookmarksUseCase = appContainer.observeBookmarksUseCase,
                saveBookmarkUseCase = appContainer.saveBookmarkUseCase,
                deleteBookmarkUseCase = appContainer.deleteBookmarkUseCase,
                getPageOcrUseCase = appContainer.getPageOcrUseCase,
                savePageOcrUseCase = appContainer.savePageOcrUseCase,
                ocrService = appContainer.ocrService,
                pdfService = appContainer.pdfService,
                pdfTextService = appContainer.pdfTextService,
                exportService = appContainer.exportService
            ) as T
        }
    }

    private companion object {
        /**
         * Widths are in pixels. OCR renders wider than display so that recognition gets more
         * detail.
         */
        const val PAGE_RENDER_WIDTH_PX = 1200
        const val OCR_RENDER_WIDTH_PX = 1800
        /**
         * This is the number of pages kept rendered on each side of the visible range.
         */
        const val KEPT_PAGES_AROUND = 3
        /**
         * Zoom is a factor on the page's fitted size, from 1x to 5x.
         */
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 5f
    }
}
