package com.drataza.shinpdfreader.core.pdf

internal suspend fun PdfEditService.addTextWatermark(
    text: String,
    documentId: String
): PdfEditResult {
    // Trimmed first so text of only spaces is rejected rather than drawn as nothing.
    val watermarkText = text.trim()
    require(watermarkText.isNotBlank()) { "水印文字不能为空" }

    return editPages(
        documentId = documentId,
        operation = "watermark",
        successMessage = "已生成添加水印后的 PDF"
    ) { source, target ->
        repeat(source.numberOfPages) { index ->
            val page = importPage(source, target, index)
            // Applied to every imported page, so each output page carries the same watermark.
            appendTextWatermark(
                target = target,
                page = page,
                text = watermarkText
            )
        }
    }
}
