/*
 * Keeps a draft of edits to one PDF as a list of page specs, one per output page in output order,
 * and publishes it with preview and selection state through a single state flow. Loading fetches
 * the document, builds one spec per source page and renders the starting page. Each edit copies
 * the spec list, stores the new list in state, raises the pending edit count and usually
 * re-renders the current page. Taps on the preview select either a draft element or, in text mode,
 * a text block extracted with the rendered bitmap, and that selection drives the move, replace and
 * delete actions. Saving hands the specs to the edit service and then rebuilds the draft from the
 * saved copy, while isProcessing blocks draft edits during load and save.
 */
package com.drataza.shinpdfreader.ui.editor

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.core.common.AppContainer
import com.drataza.shinpdfreader.core.common.toUserMessage
import com.drataza.shinpdfreader.core.pdf.PdfEditAnnotationSpec
import com.drataza.shinpdfreader.core.pdf.PdfEditAnnotationType
import com.drataza.shinpdfreader.core.pdf.PdfEditImageOverlaySpec
import com.drataza.shinpdfreader.core.pdf.PdfEditPageSpec
import com.drataza.shinpdfreader.core.pdf.PdfEditRegion
import com.drataza.shinpdfreader.core.pdf.PdfEditService
import com.drataza.shinpdfreader.core.pdf.PdfEditTextOverlaySpec
import com.drataza.shinpdfreader.core.pdf.PdfPageAnchor
import com.drataza.shinpdfreader.core.pdf.PdfService
import com.drataza.shinpdfreader.core.pdf.PdfTextBlock
import com.drataza.shinpdfreader.core.pdf.PdfTextService
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.GetDocumentUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Anchors and text block bounds are handled as page fractions clamped to 0..1, and a position in
 * pageSpecs is an output page, separate from the spec's sourcePageIndex.
 */
class PdfEditorViewModel(
    private val documentId: String,
    private val getDocumentUseCase: GetDocumentUseCase,
    private val pdfEditService: PdfEditService,
    private val pdfService: PdfService,
    private val pdfTextService: PdfTextService,
) : ViewModel() {
    /**
     * Starts with isProcessing set, so commitDraftChange, updateSelectedDraft, drags and image
     * adds all return early until loadDocument clears the flag on success or failure.
     */
    private val _uiState = MutableStateFlow(PdfEditorUiState(isProcessing = true))
    val uiState: StateFlow<PdfEditorUiState> = _uiState.asStateFlow()

    /**
     * Holds the latest preview render, which renderPreview cancels before it starts another page's
     * render.
     */
    private var previewJob: Job? = null
    /**
     * Starts as the opened document and is switched to each saved copy's id, so a second save
     * edits the first saved copy rather than the original; loadDocument still uses documentId.
     */
    private var activeDocumentId: String = documentId

    init {
        loadDocument()
    }

    fun selectMode(mode: PdfEditorMode) {
        _uiState.update { it.copy(selectedMode = mode) }
    }

    /**
     * On page 0 the target clamps to 0, and goToPage then returns early because it equals the
     * current page.
     */
    fun previousPage() = goToPage((_uiState.value.currentPage - 1).coerceAtLeast(0))

    fun nextPage() {
        // With no pages the coercion gives 0 instead of -1; goToPage rejects any index outside
        // pageSpecs anyway.
        val lastPage = (_uiState.value.pageCount - 1).coerceAtLeast(0)
        goToPage((_uiState.value.currentPage + 1).coerceAtMost(lastPage))
    }

    /**
     * Placing the anchor by hand drops both selections, so the next add creates a new element at
     * this point instead of acting on a selected one.
     */
    fun updateEditAnchor(x: Float, y: Float) {
        _uiState.update {
            it.copy(
                editAnchor = PdfPageAnchor(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f)),
                selectedDraft = null,
                selectedNativeText = null
            )
        }
    }

    /**
     * Draft elements take priority over original text, which is only hit-tested in TEXT mode when
     * no draft element is near. The anchor snaps to the selected element's anchor, else to the
     * text block's center, else to the tap itself.
     */
    fun handlePreviewTap(x: Float, y: Float) {
        val anchor = PdfPageAnchor(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f))
        val state = _uiState.value
        val selectedDraft = state.currentPageSpec?.findDraftSelection(state.currentPage, anchor)
        val nativeText = if (selectedDraft == null && state.selectedMode == PdfEditorMode.TEXT) {
            state.nativeTextBlocks.findNativeTextSelection(state.currentPage, anchor)
        } else {
            null
        }
        _uiState.update { current ->
            current.copy(
                editAnchor = selectedDraft?.anchorIn(state.pageSpecs) ?: nativeText?.block?.centerAnchor() ?: anchor,
                selectedDraft = selectedDraft,
                selectedNativeText = nativeText
            )
        }
    }

    /**
     * The pending count goes up once when the drag starts, not on each move, so one drag counts as
     * one edit. A selection from another page is ignored.
     */
    fun startDraftDrag(selection: PdfDraftSelection) {
        val state = _uiState.value
        if (selection.pageIndex != state.currentPage) return
        val anchor = selection.anchorIn(state.pageSpecs) ?: state.editAnchor
        _uiState.update {
            it.copy(
                editAnchor = anchor,
                selectedDraft = selection,
                selectedNativeText = null,
                pendingEditCount = it.pendingEditCount + 1,
                message = null,
                errorMessage = null
            )
        }
    }

    /**
     * Deltas are page fractions added to the element's stored anchor and then clamped. For
     * example, anchor (0.95, 0.5) plus delta (0.1, 0) becomes (1.0, 0.5). The selection is kept
     * and no re-render runs here.
     */
    fun dragSelectedDraftBy(deltaX: Float, deltaY: Float) {
        val state = _uiState.value
        val selection = state.selectedDraft?.takeIf { it.pageIndex == state.currentPage && !state.isProcessing } ?: return
        // When the selection no longer resolves to an element, the drag continues from the edit
        // anchor.
        val currentAnchor = selection.anchorIn(state.pageSpecs) ?: state.editAnchor
        val nextAnchor = PdfPageAnchor(
            x = (currentAnchor.x + deltaX).coerceIn(0f, 1f),
            y = (currentAnchor.y + deltaY).coerceIn(0f, 1f)
        )
        val currentDraft = state.currentPageSpec ?: return
        // moveDraftAnchor leaves the page unchanged when the index is stale, so only the edit
        // anchor moves then.
        val updatedDraft = currentDraft.moveDraftAnchor(selection, nextAnchor)
        val nextPageSpecs = state.pageSpecs.toMutableList().also { pages ->
            pages[state.currentPage] = updatedDraft
        }
        _uiState.update {
            it.copy(
                pageSpecs = nextPageSpecs,
                editAnchor = nextAnchor,
                selectedNativeText = null
            )
        }
    }

    /**
     * Works by index. removeAtOrSelf leaves the list as it is for a stale index, and
     * updateSelectedDraft clears the selection, because removing an element shifts every later
     * index down by one.
     */
    fun deleteSelectedDraft() {
        val state = _uiState.value
        val selection = state.selectedDraft?.takeIf { it.pageIndex == state.currentPage } ?: return
        updateSelectedDraft(selection, "已删除选中对象") { page ->
            when (selection.type) {
                PdfDraftElementType.TEXT_OVERLAY -> {
                    page.copy(textOverlays = page.textOverlays.removeAtOrSelf(selection.index))
                }

                PdfDraftElementType.WATERMARK -> {
                    page.copy(watermarks = page.watermarks.removeAtOrSelf(selection.index))
                }

                PdfDraftElementType.IMAGE_OVERLAY -> {
                    page.copy(imageOverlays = page.imageOverlays.removeAtOrSelf(selection.index))
                }

                PdfDraftElementType.ANNOTATION -> {
                    page.copy(annotations = page.annotations.removeAtOrSelf(selection.index))
                }
            }
        }
    }

    /**
     * Original text is not changed in place. The edit becomes a text overlay that erases the
     * block's area and draws the new text at its center, with the block's bold and italic style.
     */
    fun updateSelectedNativeText(text: String) {
        val state = _uiState.value
        val selection = state.selectedNativeText?.takeIf { it.pageIndex == state.currentPage } ?: return
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(errorMessage = "内容不能为空") }
            return
        }
        addNativeTextReplacement(
            selection = selection,
            replacementText = trimmed,
            message = "已修改原文区域"
        )
    }

    /**
     * Deleting is the same erasing overlay with empty text, so only the background fill remains
     * over the block.
     */
    fun deleteSelectedNativeText() {
        val state = _uiState.value
        val selection = state.selectedNativeText?.takeIf { it.pageIndex == state.currentPage } ?: return
        addNativeTextReplacement(
            selection = selection,
            replacementText = "",
            message = "已删除原文区域"
        )
    }

    /**
     * The text is checked before the selection, so blank input reports an error even when nothing
     * is selected.
     */
    fun updateSelectedDraftText(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(errorMessage = "内容不能为空") }
            return
        }
        val state = _uiState.value
        val selection = state.selectedDraft?.takeIf { it.pageIndex == state.currentPage } ?: return
        updateSelectedDraft(selection, "已修改选中对象") { page ->
            when (selection.type) {
                PdfDraftElementType.TEXT_OVERLAY -> {
                    page.copy(
                        textOverlays = page.textOverlays.replaceAt(selection.index) {
                            it.copy(text = trimmed)
                        }
                    )
                }

                PdfDraftElementType.WATERMARK -> {
                    page.copy(
                        watermarks = page.watermarks.replaceAt(selection.index) {
                            it.copy(text = trimmed)
                        }
                    )
                }

                // Image overlays carry no text, so the page comes back unchanged, but
                // updateSelectedDraft still counts an edit, clears the selection and re-renders.
                PdfDraftElementType.IMAGE_OVERLAY -> {
                    page
                }

                PdfDraftElementType.ANNOTATION -> {
                    page.copy(
                        annotations = page.annotations.replaceAt(selection.index) {
                            // Only NOTE annotations hold text; highlight, underline and strikeout
                            // entries are kept as they are.
                            if (it.type == PdfEditAnnotationType.NOTE) it.copy(text = trimmed) else it
                        }
                    )
                }
            }
        }
    }

    /**
     * Acts only when the selected draft is an image overlay; the overlay keeps its anchor and only
     * the stored uri string changes.
     */
    fun replaceSelectedImageOverlay(uri: Uri?) {
        if (uri == null) return
        val state = _uiState.value
        val selection = state.selectedDraft?.takeIf {
            it.pageIndex == state.currentPage && it.type == PdfDraftElementType.IMAGE_OVERLAY
        } ?: return
        updateSelectedDraft(selection, "已替换选中图片") { page ->
            page.copy(
                imageOverlays = page.imageOverlays.replaceAt(selection.index) {
                    it.copy(imageUri = uri.toString())
                }
            )
        }
    }

    /**
     * The draft always keeps at least one page. Example: deleting index 2 of 3 leaves 2 specs and
     * moves to index 1, while deleting index 0 stays at 0, which now shows the former second page.
     */
    fun deleteCurrentPage() {
        val state = _uiState.value
        if (state.pageSpecs.size <= 1) {
            _uiState.update { it.copy(errorMessage = "PDF 至少需要保留一页") }
            return
        }
        val nextSpecs = state.pageSpecs.toMutableList().apply { removeAt(state.currentPage) }
        val nextPage = state.currentPage.coerceAtMost((nextSpecs.size - 1).coerceAtLeast(0))
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = nextPage,
            message = "已从草稿删除当前页"
        )
    }

    fun duplicateCurrentPage() {
        val state = _uiState.value
        val currentSpec = state.currentPageSpec ?: return
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            // The same spec goes right after the current one and becomes current. Later edits
            // replace only the list entry at the current index, so the two copies then diverge.
            add(state.currentPage + 1, currentSpec)
        }
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = state.currentPage + 1,
            message = "已复制当前页"
        )
    }

    /**
     * Both directions are normalized into 0..359, so rotating left from 0 gives 270.
     */
    fun rotateCurrentPageLeft() = rotateCurrentPage(-90)

    fun rotateCurrentPageRight() = rotateCurrentPage(90)

    /**
     * Moves the page one place; at the first or last page the target equals the current page and
     * nothing happens.
     */
    fun moveCurrentPageUp() = moveCurrentPage(-1)

    fun moveCurrentPageDown() = moveCurrentPage(1)

    fun insertBlankPageAfterCurrent() {
        val state = _uiState.value
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            // The new page goes after the current one and becomes current; commitDraftChange then
            // re-renders it.
            add(state.currentPage + 1, PdfEditPageSpec(isBlank = true))
        }
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = state.currentPage + 1,
            message = "已加入空白页"
        )
    }

    fun insertImagePageAfterCurrent(uri: Uri?) {
        if (uri == null) return
        val state = _uiState.value
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            // The picked uri is kept only as a string in the spec.
            add(state.currentPage + 1, PdfEditPageSpec(imagePageUri = uri.toString()))
        }
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = state.currentPage + 1,
            message = "已加入图片页"
        )
    }

    /**
     * Unlike the other adds, this selects the new overlay at once and skips the re-render, so the
     * user can drag it straight away. It is refused while processing.
     */
    fun addImageOverlay(uri: Uri?) {
        if (uri == null) return
        val state = _uiState.value
        val currentSpec = state.currentPageSpec?.takeIf { !state.isProcessing } ?: return
        val anchor = state.editAnchor
        // The overlay is appended, so its index is the list size before the append: with two
        // overlays the new one is index 2.
        val nextIndex = currentSpec.imageOverlays.size
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            this[state.currentPage] = currentSpec.copy(
                imageOverlays = currentSpec.imageOverlays + PdfEditImageOverlaySpec(
                    imageUri = uri.toString(),
                    anchor = anchor
                )
            )
        }
        _uiState.update {
            it.copy(
                pageSpecs = nextSpecs,
                editAnchor = anchor,
                selectedDraft = PdfDraftSelection(
                    pageIndex = state.currentPage,
                    type = PdfDraftElementType.IMAGE_OVERLAY,
                    index = nextIndex
                ),
                selectedNativeText = null,
                pendingEditCount = it.pendingEditCount + 1,
                message = "已加入图片贴入，可直接拖动调整位置",
                errorMessage = null
            )
        }
    }

    fun addTextWatermark(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(errorMessage = "水印文字不能为空") }
            return
        }
        // editAnchor is read inside the transform, which updateCurrentPage runs right away against
        // the same state.
        updateCurrentPage(message = "已加入文字水印") { page ->
            page.copy(
                watermarks = page.watermarks + PdfEditTextOverlaySpec(
                    text = trimmed,
                    anchor = _uiState.value.editAnchor
                )
            )
        }
    }

    fun addTextOverlay(
        text: String,
        eraseBackground: Boolean,
    ) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(errorMessage = "覆盖文字不能为空") }
            return
        }
        // eraseBackground is passed through unchanged; this path sets no eraseRegion, unlike the
        // original-text replacement.
        updateCurrentPage(message = "已加入覆盖文字") { page ->
            page.copy(
                textOverlays = page.textOverlays + PdfEditTextOverlaySpec(
                    text = trimmed,
                    anchor = _uiState.value.editAnchor,
                    eraseBackground = eraseBackground
                )
            )
        }
    }

    /**
     * Adds an annotation at the edit anchor with no text; addNote supplies a NOTE's text, and
     * updateSelectedDraftText can set it later.
     */
    fun addAnnotation(type: PdfEditAnnotationType) {
        val message = when (type) {
            PdfEditAnnotationType.HIGHLIGHT -> "已加入高亮"
            PdfEditAnnotationType.UNDERLINE -> "已加入下划线"
            PdfEditAnnotationType.STRIKEOUT -> "已加入删除线"
            PdfEditAnnotationType.NOTE -> "已加入注释"
        }
        updateCurrentPage(message = message) { page ->
            page.copy(
                annotations = page.annotations + PdfEditAnnotationSpec(
                    type = type,
                    anchor = _uiState.value.editAnchor
                )
            )
        }
    }

    fun addNote(text: String) {
        val trimmed = text.trim()
        if (trimmed.isBlank()) {
            _uiState.update { it.copy(errorMessage = "注释不能为空") }
            return
        }
        updateCurrentPage(message = "已加入文本注释") { page ->
            page.copy(
                annotations = page.annotations + PdfEditAnnotationSpec(
                    type = PdfEditAnnotationType.NOTE,
                    anchor = _uiState.value.editAnchor,
                    text = trimmed
                )
            )
        }
    }

    /**
     * Does nothing while processing or with no pending edits. The specs sent are those in state
     * when this is called.
     */
    fun saveEditedCopy() {
        val state = _uiState.value
        if (state.isProcessing || !state.hasPendingEdits) return
        viewModelScope.launch {
            _uiState.update { it.copy(isProcessing = true, errorMessage = null, message = null) }
            runCatching {
                // This uses the state captured before launch. Edits are refused while isProcessing
                // is set, so the success handler's fresh specs replace no edit made meanwhile.
                pdfEditService.saveEditSession(activeDocumentId, state.pageSpecs)
            }.onSuccess { result ->
                activeDocumentId = result.document.id
                // The saved copy becomes the new base: one spec per page of the copy, so inserts,
                // moves, rotations and overlays are now part of the file and the draft starts
                // clean.
                val nextSpecs = buildSourcePageSpecs(result.document.pageCount)
                // The page index is clamped to the copy, so a user on index 5 of a copy with 4
                // pages lands on index 3.
                val nextPage = state.currentPage.coerceIn(0, (nextSpecs.size - 1).coerceAtLeast(0))
                _uiState.update {
                    it.copy(
                        document = result.document,
                        currentPage = nextPage,
                        pageSpecs = nextSpecs,
                        selectedDraft = null,
                        selectedNativeText = null,
                        isProcessing = false,
                        pendingEditCount = 0,
                        lastEditedDocumentId = result.document.id,
                        message = "${result.message}：${result.document.title}"
                    )
                }
                renderPreview(result.document, nextSpecs[nextPage])
            }.onFailure { error ->
                _uiState.update {
                    it.copy(isProcessing = false, errorMessage = error.toUserMessage("保存编辑副本失败"))
                }
            }
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null, errorMessage = null) }
    }

    /**
     * Runs once from init with the constructor id. A missing document gives an empty spec list,
     * page 0 and an error message, and the processing flag is cleared on either outcome.
     */
    private fun loadDocument() {
        viewModelScope.launch {
            runCatching { getDocumentUseCase(documentId) }
                .onSuccess { document ->
                    val pageSpecs = buildSourcePageSpecs(document?.pageCount ?: 0)
                    // A stored last read page past the end opens the last page; with no pages the
                    // range collapses to 0.
                    val currentPage = document
                        ?.lastReadPage
                        ?.coerceIn(0, (pageSpecs.size - 1).coerceAtLeast(0))
                        ?: 0
                    _uiState.update {
                        it.copy(
                            document = document,
                            currentPage = currentPage,
                            pageSpecs = pageSpecs,
                            isProcessing = false,
                            errorMessage = if (document == null) "文档不存在" else null
                        )
                    }
                    // With no pages nothing is rendered, since index 0 would be out of range.
                    if (document != null && pageSpecs.isNotEmpty()) {
                        renderPreview(document, pageSpecs[currentPage])
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(isProcessing = false, errorMessage = error.toUserMessage("PDF 编辑失败"))
                    }
                }
        }
    }

    /**
     * Ignores the current page and any index outside the specs, and does nothing before a document
     * is loaded. Selections are cleared because their indices refer to the page being left.
     */
    fun goToPage(page: Int) {
        val state = _uiState.value
        if (page == state.currentPage || page !in state.pageSpecs.indices) return
        val document = state.document ?: return
        _uiState.update { it.copy(currentPage = page, selectedDraft = null, selectedNativeText = null) }
        renderPreview(document, state.pageSpecs[page])
    }

    private fun rotateCurrentPage(degrees: Int) {
        updateCurrentPage(message = "已旋转当前页") { page ->
            page.copy(rotationDegrees = normalizeRotation(page.rotationDegrees + degrees))
        }
    }

    private fun moveCurrentPage(offset: Int) {
        val state = _uiState.value
        // Example: 4 pages, current index 3, offset +1 clamps the target to 3, which equals the
        // current page, so the call returns.
        val targetIndex = (state.currentPage + offset).coerceIn(0, (state.pageSpecs.size - 1).coerceAtLeast(0))
        if (targetIndex == state.currentPage) return
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            // Removing and re-adding at the neighbour's index swaps the two pages for an offset of
            // ±1.
            val moving = removeAt(state.currentPage)
            add(targetIndex, moving)
        }
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = targetIndex,
            message = "已调整页序"
        )
    }

    /**
     * Reads the state once; the transform gets the current spec and its result replaces that entry
     * in a copied list.
     */
    private fun updateCurrentPage(
        message: String,
        transform: (PdfEditPageSpec) -> PdfEditPageSpec,
    ) {
        val state = _uiState.value
        val currentSpec = state.currentPageSpec ?: return
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            this[state.currentPage] = transform(currentSpec)
        }
        commitDraftChange(
            pageSpecs = nextSpecs,
            currentPage = state.currentPage,
            message = message
        )
    }

    /**
     * Shared commit for changes to page structure and page content. It replaces the specs, clamps
     * the current page, clears both selections, raises the pending count and re-renders the page
     * now current.
     */
    private fun commitDraftChange(
        pageSpecs: List<PdfEditPageSpec>,
        currentPage: Int,
        message: String,
    ) {
        // While a save runs, no draft changes: its success replaces the specs with the saved copy's.
        if (_uiState.value.isProcessing) return
        val document = _uiState.value.document
        _uiState.update {
            it.copy(
                pageSpecs = pageSpecs,
                currentPage = currentPage.coerceIn(0, (pageSpecs.size - 1).coerceAtLeast(0)),
                selectedDraft = null,
                selectedNativeText = null,
                pendingEditCount = it.pendingEditCount + 1,
                message = message,
                errorMessage = null
            )
        }
        if (document != null) {
            // The page is read back from state so the render uses the clamped index, not the raw
            // argument.
            renderPreview(document, pageSpecs[_uiState.value.currentPage])
        }
    }

    /**
     * Like commitDraftChange but keeps the current page; the transform makes the element change
     * and both selections are cleared afterwards.
     */
    private fun updateSelectedDraft(
        selection: PdfDraftSelection,
        message: String,
        transform: (PdfEditPageSpec) -> PdfEditPageSpec,
    ) {
        val state = _uiState.value
        val currentSpec = state.currentPageSpec?.takeIf { !state.isProcessing } ?: return
        val nextSpecs = state.pageSpecs.toMutableList().apply {
            this[state.currentPage] = transform(currentSpec)
        }
        val document = state.document
        _uiState.update {
            it.copy(
                pageSpecs = nextSpecs,
                selectedDraft = null,
                selectedNativeText = null,
                pendingEditCount = it.pendingEditCount + 1,
                message = message,
                errorMessage = null
            )
        }
        if (document != null) {
            renderPreview(document, nextSpecs[state.currentPage])
        }
    }

    private fun addNativeTextReplacement(
        selection: PdfNativeTextSelection,
        replacementText: String,
        message: String,
    ) {
        // The center is taken once from the block, so the overlay sits where the original text
        // did.
        val blockCenter = selection.block.centerAnchor()
        updateCurrentPage(message = message) { page ->
            page.copy(
                textOverlays = page.textOverlays + PdfEditTextOverlaySpec(
                    text = replacementText,
                    anchor = blockCenter,
                    eraseBackground = true,
                    eraseRegion = selection.block.toEditRegion(),
                    isBold = selection.block.isBold,
                    isItalic = selection.block.isItalic
                )
            )
        }
    }

    /**
     * Each call first cancels the previous render. A spec with no sourcePageIndex gets no bitmap,
     * and its text blocks are cleared at once.
     */
    private fun renderPreview(document: Document, pageSpec: PdfEditPageSpec) {
        previewJob?.cancel()
        val sourcePageIndex = pageSpec.sourcePageIndex
        if (sourcePageIndex == null) {
            val previous = _uiState.value.previewBitmap
            _uiState.update {
                it.copy(
                    previewBitmap = null,
                    isPreviewLoading = false,
                    nativeTextBlocks = emptyList()
                )
            }
            // The old bitmap is recycled only after state stops referencing it, so the UI is not
            // handed a recycled bitmap from state.
            if (previous != null && !previous.isRecycled) {
                previous.recycle()
            }
            return
        }
        previewJob = viewModelScope.launch {
            // The old page's text blocks go at once, so a tap during the render cannot pick them.
            _uiState.update { it.copy(isPreviewLoading = true, nativeTextBlocks = emptyList()) }
            runCatching {
                val uri = Uri.parse(document.uri)
                // The page is rendered at a fixed width and then turned by the draft's rotation,
                // since rotation lives only in the spec until a save.
                val bitmap = pdfService.renderPage(uri, sourcePageIndex, PREVIEW_WIDTH_PX)
                    .rotateForPreview(pageSpec.rotationDegrees)
                // Text blocks are extracted in the same job as the bitmap, so both land in state
                // together or not at all.
                val nativeBlocks = pdfTextService.extractPageEditTextBlocks(uri, sourcePageIndex)
                bitmap to nativeBlocks
            }.onSuccess { (bitmap, nativeBlocks) ->
                val previous = _uiState.value.previewBitmap
                _uiState.update {
                    it.copy(
                        previewBitmap = bitmap,
                        isPreviewLoading = false,
                        nativeTextBlocks = nativeBlocks
                    )
                }
                // The identity check keeps the bitmap now in state from being recycled if the same
                // object came back.
                if (previous !== bitmap && previous != null && !previous.isRecycled) {
                    previous.recycle()
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                _uiState.update {
                    it.copy(
                        isPreviewLoading = false,
                        nativeTextBlocks = emptyList(),
                        errorMessage = error.toUserMessage("页面预览失败")
                    )
                }
            }
        }
    }

    /**
     * Source page i gets sourcePageIndex i; a negative count gives an empty list.
     */
    private fun buildSourcePageSpecs(pageCount: Int): List<PdfEditPageSpec> {
        return (0 until pageCount.coerceAtLeast(0)).map { index ->
            PdfEditPageSpec(sourcePageIndex = index)
        }
    }

    private fun normalizeRotation(rotation: Int): Int {
        // Maps any angle into 0..359: -90 gives (-90 + 360) % 360 = 270, and 450 gives (90 + 360)
        // % 360 = 90.
        return ((rotation % 360) + 360) % 360
    }

    /**
     * At 0 degrees the same bitmap is returned; otherwise a rotated copy is made with filtering
     * on, and the source is recycled once the copy is a different object.
     */
    private fun Bitmap.rotateForPreview(rotationDegrees: Int): Bitmap {
        val normalized = normalizeRotation(rotationDegrees)
        if (normalized == 0) return this
        val matrix = Matrix().apply { postRotate(normalized.toFloat()) }
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true).also {
            if (it !== this && !isRecycled) recycle()
        }
    }

    /**
     * Each block's hit area is its bounds widened by 0.018 on every side. When several areas
     * contain the tap, the block whose center is nearest by squared distance wins.
     */
    private fun List<PdfTextBlock>.findNativeTextSelection(
        pageIndex: Int,
        anchor: PdfPageAnchor,
    ): PdfNativeTextSelection? {
        return filter { block ->
            anchor.x in (block.left - 0.018f)..(block.right + 0.018f) &&
                anchor.y in (block.top - 0.018f)..(block.bottom + 0.018f)
        }.minByOrNull { block ->
            val center = block.centerAnchor()
            val dx = center.x - anchor.x
            val dy = center.y - anchor.y
            dx * dx + dy * dy
        }?.let { PdfNativeTextSelection(pageIndex = pageIndex, block = it) }
    }

    private fun PdfTextBlock.centerAnchor(): PdfPageAnchor {
        return PdfPageAnchor(
            x = ((left + right) / 2f).coerceIn(0f, 1f),
            y = ((top + bottom) / 2f).coerceIn(0f, 1f)
        )
    }

    /**
     * The erase area is a bit larger than the block: 0.0025 on each side, and 12% of the height
     * above and below, clamped to 0.0015..0.004. Height 0.02 gives 0.0024; height 0.05 gives
     * 0.006, clamped to 0.004.
     */
    private fun PdfTextBlock.toEditRegion(): PdfEditRegion {
        // The floor keeps the vertical bleed positive even for a zero or inverted block height.
        val height = (bottom - top).coerceAtLeast(0.001f)
        val horizontalBleed = 0.0025f
        val verticalBleed = (height * 0.12f).coerceIn(
            0.0015f,
            0.004f
        )
        return PdfEditRegion(
            left = (left - horizontalBleed).coerceIn(0f, 1f),
            top = (top - verticalBleed).coerceIn(0f, 1f),
            right = (right + horizontalBleed).coerceIn(0f, 1f),
            bottom = (bottom + verticalBleed).coerceIn(0f, 1f)
        )
    }

    /**
     * Checks types in a fixed order (images, text overlays, watermarks, annotations), each with
     * its own radius, and returns the first hit. Within a type the search starts from the last
     * element added.
     */
    private fun PdfEditPageSpec.findDraftSelection(
        pageIndex: Int,
        anchor: PdfPageAnchor,
    ): PdfDraftSelection? {
        imageOverlays.indices.reversed().firstOrNull { index ->
            imageOverlays[index].anchor.isNear(anchor, 0.075f)
        }?.let { return PdfDraftSelection(pageIndex, PdfDraftElementType.IMAGE_OVERLAY, it) }
        textOverlays.indices.reversed().firstOrNull { index ->
            textOverlays[index].anchor.isNear(anchor, 0.08f)
        }?.let { return PdfDraftSelection(pageIndex, PdfDraftElementType.TEXT_OVERLAY, it) }
        watermarks.indices.reversed().firstOrNull { index ->
            watermarks[index].anchor.isNear(anchor, 0.09f)
        }?.let { return PdfDraftSelection(pageIndex, PdfDraftElementType.WATERMARK, it) }
        annotations.indices.reversed().firstOrNull { index ->
            annotations[index].anchor.isNear(anchor, 0.085f)
        }?.let { return PdfDraftSelection(pageIndex, PdfDraftElementType.ANNOTATION, it) }
        return null
    }

    /**
     * Returns null when the page or element index no longer exists; callers then fall back to the
     * edit anchor.
     */
    private fun PdfDraftSelection.anchorIn(pageSpecs: List<PdfEditPageSpec>): PdfPageAnchor? {
        val page = pageSpecs.getOrNull(pageIndex) ?: return null
        return when (type) {
            PdfDraftElementType.TEXT_OVERLAY -> page.textOverlays.getOrNull(index)?.anchor
            PdfDraftElementType.WATERMARK -> page.watermarks.getOrNull(index)?.anchor
            PdfDraftElementType.IMAGE_OVERLAY -> page.imageOverlays.getOrNull(index)?.anchor
            PdfDraftElementType.ANNOTATION -> page.annotations.getOrNull(index)?.anchor
        }
    }

    /**
     * Only the anchor changes. A stale index leaves the page as it is, through replaceAt.
     */
    private fun PdfEditPageSpec.moveDraftAnchor(
        selection: PdfDraftSelection,
        anchor: PdfPageAnchor,
    ): PdfEditPageSpec {
        return when (selection.type) {
            PdfDraftElementType.TEXT_OVERLAY -> copy(
                textOverlays = textOverlays.replaceAt(selection.index) { it.copy(anchor = anchor) }
            )

            PdfDraftElementType.WATERMARK -> copy(
                watermarks = watermarks.replaceAt(selection.index) { it.copy(anchor = anchor) }
            )

            PdfDraftElementType.IMAGE_OVERLAY -> copy(
                imageOverlays = imageOverlays.replaceAt(selection.index) { it.copy(anchor = anchor) }
            )

            PdfDraftElementType.ANNOTATION -> copy(
                annotations = annotations.replaceAt(selection.index) { it.copy(anchor = anchor) }
            )
        }
    }

    /**
     * Compares squared distances, so no square root is needed. With threshold 0.08, offsets 0.05
     * and 0.06 give 0.0025 + 0.0036 = 0.0061, which is at most 0.0064, so the point is near.
     */
    private fun PdfPageAnchor.isNear(other: PdfPageAnchor, threshold: Float): Boolean {
        val dx = x - other.x
        val dy = y - other.y
        return dx * dx + dy * dy <= threshold * threshold
    }

    /**
     * An out-of-range index returns the receiver itself instead of throwing.
     */
    private fun <T> List<T>.removeAtOrSelf(index: Int): List<T> {
        if (index !in indices) return this
        return toMutableList().apply { removeAt(index) }
    }

    /**
     * An out-of-range index returns the receiver itself; otherwise only that element is
     * transformed, in a copy.
     */
    private fun <T> List<T>.replaceAt(index: Int, transform: (T) -> T): List<T> {
        if (index !in indices) return this
        return toMutableList().apply { this[index] = transform(this[index]) }
    }

    /**
     * Builds the view model with services from the app container and casts the result to the
     * requested type without checking modelClass.
     */
    class Factory(
        private val documentId: String,
        private val appContainer: AppContainer,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PdfEditorViewModel(
                documentId = documentId,
                getDocumentUseCase = appContainer.getDocumentUseCase,
                pdfEditService = appContainer.pdfEditService,
                pdfService = appContainer.pdfService,
                pdfTextService = appContainer.pdfTextService
            ) as T
        }
    }

    /**
     * Cancels any render and recycles the bitmap still held in state before the view model goes
     * away.
     */
    override fun onCleared() {
        previewJob?.cancel()
        val bitmap = _uiState.value.previewBitmap
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        super.onCleared()
    }

    private companion object {
        /**
         * Pixel width passed to renderPage for every preview.
         */
        const val PREVIEW_WIDTH_PX = 1200
    }
}
