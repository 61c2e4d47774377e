/*
 * Holds the editor screen's immutable state: the open document, the per-page edit specs, the
 * preview bitmap, the detected text blocks, the current selections and status messages. The
 * derived getters look up the current page's spec and turn a draft or native-text selection into
 * display text and a label. They return null when the selection belongs to another page or its
 * index no longer points at an element.
 */
package com.drataza.shinpdfreader.ui.editor

import android.graphics.Bitmap
import com.drataza.shinpdfreader.core.pdf.PdfEditAnnotationType
import com.drataza.shinpdfreader.core.pdf.PdfEditPageSpec
import com.drataza.shinpdfreader.core.pdf.PdfPageAnchor
import com.drataza.shinpdfreader.core.pdf.PdfTextBlock
import com.drataza.shinpdfreader.domain.model.Document

data class PdfEditorUiState(
    val document: Document? = null,
    val currentPage: Int = 0,
    val pageSpecs: List<PdfEditPageSpec> = emptyList(),
    val selectedMode: PdfEditorMode = PdfEditorMode.PAGES,
    val previewBitmap: Bitmap? = null,
    val isPreviewLoading: Boolean = false,
    val nativeTextBlocks: List<PdfTextBlock> = emptyList(),
    val editAnchor: PdfPageAnchor = PdfPageAnchor(0.5f, 0.5f),
    val selectedDraft: PdfDraftSelection? = null,
    val selectedNativeText: PdfNativeTextSelection? = null,
    val isProcessing: Boolean = false,
    val pendingEditCount: Int = 0,
    val lastEditedDocumentId: String? = null,
    val message: String? = null,
    val errorMessage: String? = null,
) {
    val hasPendingEdits: Boolean get() = pendingEditCount > 0
    val pageCount: Int get() = pageSpecs.size
    /**
     * getOrNull keeps an out-of-range page from throwing; with three specs, currentPage 3 gives
     * null.
     */
    val currentPageSpec: PdfEditPageSpec? get() = pageSpecs.getOrNull(currentPage)
    val selectedDraftText: String?
        get() {
            // A selection made on another page is ignored rather than cleared, so switching pages
            // hides it and returning shows it again.
            val selection = selectedDraft?.takeIf { it.pageIndex == currentPage } ?: return null
            val page = currentPageSpec ?: return null
            return when (selection.type) {
                PdfDraftElementType.TEXT_OVERLAY -> page.textOverlays.getOrNull(selection.index)?.text
                PdfDraftElementType.WATERMARK -> page.watermarks.getOrNull(selection.index)?.text
                // Only NOTE annotations expose text; highlight, underline and strikeout entries
                // resolve to null.
                PdfDraftElementType.ANNOTATION -> page.annotations
                    .getOrNull(selection.index)
                    ?.takeIf { it.type == PdfEditAnnotationType.NOTE }
                    ?.text
                // Image overlays carry no text, so nothing is offered for editing.
                PdfDraftElementType.IMAGE_OVERLAY -> null
            }
        }
    val selectedDraftLabel: String?
        get() {
            val selection = selectedDraft?.takeIf { it.pageIndex == currentPage } ?: return null
            val page = currentPageSpec ?: return null
            return when (selection.type) {
                // Each branch checks that the indexed element still exists, so a stale index after
                // a deletion gives no label.
                PdfDraftElementType.TEXT_OVERLAY -> if (page.textOverlays.getOrNull(selection.index) != null) "覆盖文字" else null
                PdfDraftElementType.WATERMARK -> if (page.watermarks.getOrNull(selection.index) != null) "文字水印" else null
                PdfDraftElementType.ANNOTATION -> when (page.annotations.getOrNull(selection.index)?.type) {
                    PdfEditAnnotationType.HIGHLIGHT -> "高亮"
                    PdfEditAnnotationType.UNDERLINE -> "下划线"
                    PdfEditAnnotationType.STRIKEOUT -> "删除线"
                    PdfEditAnnotationType.NOTE -> "文本注释"
                    null -> null
                }
                PdfDraftElementType.IMAGE_OVERLAY -> if (page.imageOverlays.getOrNull(selection.index) != null) "图片" else null
            }
        }
    val selectedNativeTextLabel: String?
        get() = "原文区域".takeIf { selectedNativeText?.pageIndex == currentPage }
    val selectedNativeTextValue: String?
        get() = selectedNativeText?.takeIf { it.pageIndex == currentPage }?.block?.text
}
