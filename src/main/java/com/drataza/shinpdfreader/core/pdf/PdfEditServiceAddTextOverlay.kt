package com.drataza.shinpdfreader.core.pdf

internal suspend fun PdfEditService.addTextOverlay(
    text: String,
    documentId: String,
    pageIndex: Int,
    anchor: PdfPageAnchor,
    eraseBackground: Boolean
): PdfEditResult {
    // Surrounding whitespace is trimmed, so whitespace-only text fails the check below.
    val overlayText = text.trim()
    require(overlayText.isNotBlank()) { "覆盖文字不能为空" }

    return editPages(
        documentId = documentId,
        operation = "text_overlay",
        successMessage = "已生成覆盖文字后的 PDF"
    ) { source, target ->
        requirePageIndex(source, pageIndex)
        // Every page is imported so the output keeps the full document; only the page at pageIndex
        // gets the overlay.
        repeat(source.numberOfPages) { index ->
            val page = importPage(source, target, index)
            if (index == pageIndex) {
                appendTextOverlay(
                    target = target,
                    page = page,
                    text = overlayText,
                    anchor = anchor,
                    eraseBackground = eraseBackground
                )
            }
        }
    }
}
