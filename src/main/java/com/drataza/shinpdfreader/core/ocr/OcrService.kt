/*
 * Suspending contract that reads text from a bitmap and reports failure through Result.
 */
package com.drataza.shinpdfreader.core.ocr

import android.graphics.Bitmap

interface OcrService {
    suspend fun recognize(bitmap: Bitmap): Result<OcrRecognitionResult>
}
