/*
 * Builds a PDF in the app's files directory from image URIs, one page per image. Each page is
 * sized to its decoded bitmap. Each image is decoded twice: a bounds-only pass picks a
 * power-of-two sample size, then a full decode follows, rotated by its EXIF orientation. A page is
 * drawn and finished, and its bitmap is recycled, before the next image is decoded. The document
 * is written only after every page is done. On any failure the output file is deleted and the
 * error rethrown, and the PdfDocument is closed in every case.
 */
package com.drataza.shinpdfreader.core.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the application context, so the service holds no reference to the caller's context.
 */
class PdfCreationService(context: Context) {

    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    /**
     * Throws IllegalArgumentException on an empty list. Runs on Dispatchers.IO, and pageCount in
     * the result equals imageUris.size.
     */
    suspend fun createPdfFromImages(
        imageUris: List<Uri>,
        quality: PdfImageQuality = PdfImageQuality.BALANCED,
    ): CreatedPdfResult = withContext(Dispatchers.IO) {
        require(imageUris.isNotEmpty()) { "没有选择图片" }

        // The name comes from the current time to the second, formatted with Locale.US so the
        // digits do not depend on the device locale; the shared formatter is used under its lock.
        // A PDF already made in the same second keeps its file: this one gets a numeric suffix.
        val timestamp = synchronized(fileNameFormatter) { fileNameFormatter.format(Date()) }
        var title = "ShinPDF_$timestamp.pdf"
        var suffix = 0
        // Example: if ShinPDF_<ts>.pdf and ShinPDF_<ts>_1.pdf both exist, the loop stops at
        // ShinPDF_<ts>_2.pdf.
        while (File(appContext.filesDir, title).exists()) title = "ShinPDF_${timestamp}_${++suffix}.pdf"
        val outputFile = File(appContext.filesDir, title)
        val pdfDocument = PdfDocument()

        try {
            imageUris.forEachIndexed { index, uri ->
                val bitmap = decodeSampledBitmap(uri, quality)
                // The inner finally recycles the bitmap even when page creation or drawing throws.
                try {
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        bitmap.width,
                        bitmap.height,
                        index + 1,
                    ).create()

                    val page = pdfDocument.startPage(pageInfo)
                    // PdfDocument needs each started page finished before another page is started
                    // or the document is written.
                    try {
                        drawBitmapFullPage(page.canvas, bitmap)
                    } finally {
                        pdfDocument.finishPage(page)
                    }
                } finally {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }

            // The file is first created here, so a failure while decoding leaves nothing on disk.
            FileOutputStream(outputFile).use { stream ->
                pdfDocument.writeTo(stream)
            }

            CreatedPdfResult(
                title = title,
                uri = Uri.fromFile(outputFile),
                pageCount = imageUris.size,
                filePath = outputFile.absolutePath,
            )
        } catch (throwable: Throwable) {
            if (outputFile.exists()) {
                outputFile.delete()
            }
            throw throwable
        } finally {
            pdfDocument.close()
        }
    }

    private fun decodeSampledBitmap(uri: Uri, quality: PdfImageQuality): Bitmap {
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds the decoder returns no bitmap and only fills outWidth and
        // outHeight.
        decodeImage(uri, boundsOptions)

        // Unreadable or non-image input leaves the bounds unset, so this check rejects it before
        // the real decode.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            throw IOException("图片尺寸无效")
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(
                width = boundsOptions.outWidth,
                height = boundsOptions.outHeight,
                maxDecodeSize = quality.maxDecodeSize,
            )
            // At 4 bytes per pixel, the 24,000,000-pixel cap limits one bitmap to about 96 MB.
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val decoded = decodeImage(uri, decodeOptions) ?: throw IOException("无法解码图片")
        // Rotation runs on the already sampled bitmap, which keeps its cost low.
        return applyExifOrientation(uri, decoded)
    }

    /**
     * File URIs decode straight from the path. Other URIs try a stream first, then a file
     * descriptor.
     */
    private fun decodeImage(uri: Uri, options: BitmapFactory.Options): Bitmap? {
        if (uri.scheme == "file") {
            val path = uri.path ?: return null
            return BitmapFactory.decodeFile(path, options)
        }

        val inputStream = contentResolver.openInputStream(uri)
        if (inputStream != null) {
            val decoded = inputStream.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
            // A bounds pass always yields null, so a null is accepted here. For a full decode, a
            // null falls through to the descriptor.
            if (options.inJustDecodeBounds || decoded != null) {
                return decoded
            }
        }

        // Fall back to a file descriptor when the stream is unavailable or could not be decoded.
        return openFileDescriptor(uri)?.use { pfd ->
            BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, options)
        }
    }

    /**
     * Any exception while opening the descriptor becomes null, so the caller reports the decode as
     * failed.
     */
    private fun openFileDescriptor(uri: Uri): ParcelFileDescriptor? {
        return runCatching {
            contentResolver.openFileDescriptor(uri, "r")
        }.getOrNull()
    }

    /**
     * Doubles the sample size until each side fits maxDecodeSize and the pixel count fits the cap.
     * Example with maxDecodeSize 3000 and 8000x6000: 1 gives 8000, 2 gives 4000, and 4 gives
     * 2000x1500 (3,000,000 pixels), so the result is 4.
     */
    private fun calculateInSampleSize(width: Int, height: Int, maxDecodeSize: Int): Int {
        var sampleSize = 1
        while (
            ceil(width.toDouble() / sampleSize).toInt() > maxDecodeSize ||
            ceil(height.toDouble() / sampleSize).toInt() > maxDecodeSize ||
            (width.toLong() / sampleSize) * (height.toLong() / sampleSize) > MAX_BITMAP_PIXELS
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Only the 90, 180 and 270 rotation tags change the bitmap; every other value returns it as
     * is. A 90 or 270 turn swaps width and height, so the page follows the rotated shape.
     */
    private fun applyExifOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        val orientation = readExifOrientation(uri)
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        if (degrees == 0f) return bitmap

        val matrix = Matrix().apply { postRotate(degrees) }
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // The unrotated source is recycled here, so only the rotated bitmap goes back to the
        // caller.
        bitmap.recycle()
        return rotated
    }

    /**
     * Any failure to read the tag counts as ORIENTATION_NORMAL, so a missing or broken EXIF block
     * never stops PDF creation.
     */
    private fun readExifOrientation(uri: Uri): Int = runCatching {
        if (uri.scheme == "file") {
            val path = uri.path ?: return ExifInterface.ORIENTATION_NORMAL
            ExifInterface(path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } else {
            contentResolver.openInputStream(uri)?.use { input ->
                ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } ?: ExifInterface.ORIENTATION_NORMAL
        }
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun drawBitmapFullPage(canvas: Canvas, bitmap: Bitmap) {
        // The white fill shows wherever the bitmap has transparent pixels.
        canvas.drawColor(Color.WHITE)
        // The destination equals the bitmap size, and so does the page size, so the image fills
        // the page at 1:1.
        val destination = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        canvas.drawBitmap(bitmap, null, destination, paint)
    }

    private companion object {
        const val MAX_BITMAP_PIXELS = 24_000_000L
        /**
         * SimpleDateFormat is not thread-safe, so callers format under this object's lock.
         */
        val fileNameFormatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    }
}
