/*
 * Exposes ML Kit's callback-based text recognizer as a suspend call that returns a Result. The
 * bitmap is recognized as upright. Blocks without a bounding box are dropped from the block list.
 * A recognizer failure comes back as Result.failure instead of being thrown. The Latin-script
 * default options are used.
 */
package com.drataza.shinpdfreader.core.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device OCR through ML Kit's text recognizer. Block boxes are in the recognized bitmap's
 * pixels.
 */
class MlKitOcrService : OcrService {
    /**
     * Built on the first recognize call and reused by every later call on this service.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * Suspends until one of the two Task listeners fires; the Task reports either success or
     * failure, so the continuation is resumed once.
     */
    override suspend fun recognize(bitmap: Bitmap): Result<OcrRecognitionResult> =
        suspendCancellableCoroutine { continuation ->
            val image = InputImage.fromBitmap(bitmap, 0)
            // Rotation 0 means the pixels are read as they lie, so a rotated page bitmap is
            // recognized in that orientation.
            recognizer.process(image)
                .addOnSuccessListener { text ->
                    val blocks = text.textBlocks.mapNotNull { block ->
                        val box = block.boundingBox ?: return@mapNotNull null
                        OcrRecognitionBlock(
                            text = block.text,
                            left = box.left.toFloat(),
                            top = box.top.toFloat(),
                            right = box.right.toFloat(),
                            bottom = box.bottom.toFloat()
                        )
                    }
                    // text.text is the whole recognized text, so it still contains the text of
                    // blocks that were dropped above for having no box.
                    continuation.resume(Result.success(OcrRecognitionResult(text.text, blocks)))
                }
                .addOnFailureListener { error ->
                    continuation.resume(Result.failure(error))
                }
        }
}
