/*
 * Holds OCR output as the full text plus a list of blocks.
 */
package com.drataza.shinpdfreader.core.ocr

data class OcrRecognitionResult(
    val fullText: String,
    val blocks: List<OcrRecognitionBlock>,
)
