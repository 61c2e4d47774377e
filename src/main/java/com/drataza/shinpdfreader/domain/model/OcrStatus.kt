/*
 * Defines six OCR state names as string constants.
 */
package com.drataza.shinpdfreader.domain.model

object OcrStatus {
    /**
     * Each value equals its own name, so stored strings read as written.
     */
    const val NONE = "NONE"
    const val PROCESSING = "PROCESSING"
    const val COMPLETED = "COMPLETED"
    const val FAILED = "FAILED"
    const val QUEUED = "QUEUED"
    const val CANCELLED = "CANCELLED"
}
