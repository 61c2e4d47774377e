package com.drataza.shinpdfreader.core.ocr

/**
 * One recognized block of text with its box in the recognized bitmap's pixels.
 */
data class OcrRecognitionBlock(
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
