package com.drataza.shinpdfreader.core.pdf

internal suspend fun PdfEditService.addTextWatermark(
    text: String,
    documentId: String,
    pageIndex: Int,
    anchor: PdfPageAnchor
): PdfEditResult {
    // Whitespace-only text trims to empty and fails the check below.
    val watermarkText = text.trim()
    require(watermarkText.isNotBlank()) { "水印文字不能为空" }

    return editPages(
        documentId = documentId,
        operation = "watermark",
        successMessage = "已生成添加水印后的 PDF"
    ) { source, target ->
        requirePageIndex(source, pageIndex)
        // All pages are copied unchanged except pageIndex, which alone gets the anchored
        // watermark.
        repeat(source.numberOfPages) { index ->
            val page = importPage(source, target, index)
            if (index == pageIndex) {
                appendTextWatermark(
                    target = target,
                    page = page,
                    text = watermarkText,
                    anchor = anchor
                )
            }
        }
    }
}
