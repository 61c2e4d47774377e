/*
 * Decodes an image from a Uri into a size-capped bitmap turned upright by its EXIF orientation. It
 * then applies one edit (rotation, rectangular crop, four-corner perspective crop, grayscale or
 * thresholded black-and-white) and writes the result as a new JPEG under the cache's scan_images
 * directory. Each public edit runs on the IO dispatcher and reads through decodeSampledBitmap. It
 * recycles the source once the output bitmap exists, passes the output to
 * saveProcessedImageInternal and recycles it after saving. Saving deletes the edited input only
 * when it is a file Uri inside that same scan directory and is not the new file.
 * saveProcessedImage writes a caller's bitmap without deleting or recycling anything.
 */
package com.drataza.shinpdfreader.core.file

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageProcessingService(context: Context) {
    /**
     * Holds the application context rather than the passed one, so the service does not keep a
     * shorter-lived context reachable.
     */
    private val appContext = context.applicationContext
    private val contentResolver: ContentResolver = appContext.contentResolver

    suspend fun rotateImage(uri: Uri, degrees: Int): ProcessedImageResult = withContext(Dispatchers.IO) {
        // Maps any integer into 0..359, including negatives: -90 becomes (-90 + 360) % 360 = 270,
        // and 450 becomes 90.
        val normalizedDegrees = ((degrees % 360) + 360) % 360
        val source = decodeSampledBitmap(uri)
        val rotated = try {
            if (normalizedDegrees == 0) {
                // Copies instead of returning source, so the result stays valid after the finally
                // block recycles source.
                source.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                val matrix = Matrix().apply {
                    postRotate(normalizedDegrees.toFloat())
                }
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            }
        } finally {
            // The decoded source is recycled whether the rotation succeeded or threw.
            source.recycle()
        }
        try {
            saveProcessedImageInternal(rotated, uri)
        } finally {
            rotated.recycle()
        }
    }

    suspend fun cropImage(uri: Uri, cropRect: RectF): ProcessedImageResult = withContext(Dispatchers.IO) {
        val source = decodeSampledBitmap(uri)
        // cropRect is in fractions of the image (0..1), not pixels, and clamped() rejects regions
        // thinner than 5% per side.
        val safeCrop = cropRect.clamped()
        // Converts fractions to pixels while keeping at least one pixel of width and height inside
        // the bitmap: on a 1000 px wide image, 0.1..0.6 gives left 100 and right 600, a 500 px
        // crop.
        val left = (safeCrop.left * source.width).roundToInt().coerceIn(0, source.width - 1)
        val top = (safeCrop.top * source.height).roundToInt().coerceIn(0, source.height - 1)
        val right = (safeCrop.right * source.width).roundToInt().coerceIn(left + 1, source.width)
        val bottom = (safeCrop.bottom * source.height).roundToInt().coerceIn(top + 1, source.height)
        val cropped = try {
            Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        } finally {
            source.recycle()
        }
        try {
            saveProcessedImageInternal(cropped, uri)
        } finally {
            cropped.recycle()
        }
    }

    suspend fun cropPerspectiveImage(
        uri: Uri,
        normalizedCorners: List<PointF>
    ): ProcessedImageResult = withContext(Dispatchers.IO) {
        require(normalizedCorners.size == 4) { "裁剪区域无效" }

        val source = decodeSampledBitmap(uri)
        val output = try {
            // Corners are taken as fractions of the decoded bitmap, clamped to 0..1, then scaled
            // to pixel positions.
            val sourcePoints = normalizedCorners.map { point ->
                PointF(
                    point.x.coerceIn(0f, 1f) * source.width,
                    point.y.coerceIn(0f, 1f) * source.height
                )
            }
            // The output width is the longer of the top edge (corner 0 to 1) and the bottom edge
            // (corner 3 to 2). Edges of 800 and 760 px give 800, so the slanted side is not
            // shrunk.
            val outputWidthEdge = max(
                sourcePoints[0].distanceTo(sourcePoints[1]),
                sourcePoints[3].distanceTo(sourcePoints[2])
            )
            val outputHeightEdge = max(
                sourcePoints[0].distanceTo(sourcePoints[3]),
                sourcePoints[1].distanceTo(sourcePoints[2])
            )
            var outputWidth = outputWidthEdge.roundToInt().coerceAtLeast(MIN_OUTPUT_SIZE)
            var outputHeight = outputHeightEdge.roundToInt().coerceAtLeast(MIN_OUTPUT_SIZE)
            if (outputWidth < MIN_OUTPUT_SIZE || outputHeight < MIN_OUTPUT_SIZE) {
                throw IllegalArgumentException("裁剪区域太小")
            }

            // Scales both sides by the same factor to keep the pixel count near 8,000,000 and the
            // aspect ratio intact. 4000 x 3000 (12M) uses sqrt(8/12) ≈ 0.8165 and becomes 3266 x
            // 2449.
            val outputPixels = outputWidth.toLong() * outputHeight.toLong()
            if (outputPixels > MAX_OUTPUT_PIXELS) {
                val scale = sqrt(MAX_OUTPUT_PIXELS.toDouble() / outputPixels.toDouble())
                outputWidth = (outputWidth * scale).roundToInt().coerceAtLeast(MIN_OUTPUT_SIZE)
                outputHeight = (outputHeight * scale).roundToInt().coerceAtLeast(MIN_OUTPUT_SIZE)
            }

            // The destination corners run top-left, top-right, bottom-right, bottom-left, so
            // normalizedCorners must be given in that clockwise order.
            val destPoints = floatArrayOf(
                0f, 0f,
                outputWidth.toFloat(), 0f,
                outputWidth.toFloat(), outputHeight.toFloat(),
                0f, outputHeight.toFloat()
            )
            val srcPoints = floatArrayOf(
                sourcePoints[0].x, sourcePoints[0].y,
                sourcePoints[1].x, sourcePoints[1].y,
                sourcePoints[2].x, sourcePoints[2].y,
                sourcePoints[3].x, sourcePoints[3].y
            )
            val matrix = Matrix()
            // setPolyToPoly returns false when no mapping can be built from the four points, as
            // happens when they are collinear.
            if (!matrix.setPolyToPoly(srcPoints, 0, destPoints, 0, 4)) {
                throw IllegalArgumentException("裁剪区域无效")
            }

            Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap).apply {
                    // Parts of the output that no source pixel maps onto stay white instead of
                    // transparent.
                    drawColor(Color.WHITE)
                }
                canvas.drawBitmap(
                    source,
                    matrix,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            }
        } finally {
            source.recycle()
        }
        try {
            saveProcessedImageInternal(output, uri)
        } finally {
            output.recycle()
        }
    }

    suspend fun applyGrayscale(uri: Uri): ProcessedImageResult = withContext(Dispatchers.IO) {
        val source = decodeSampledBitmap(uri)
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(output)
            val colorMatrix = ColorMatrix().apply {
                // Saturation 0 turns each colour into a weighted gray while keeping alpha.
                setSaturation(0f)
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(colorMatrix)
            }
            canvas.drawBitmap(source, 0f, 0f, paint)
        } finally {
            source.recycle()
        }
        try {
            saveProcessedImageInternal(output, uri)
        } finally {
            output.recycle()
        }
    }

    suspend fun applyBlackWhite(uri: Uri): ProcessedImageResult = withContext(Dispatchers.IO) {
        val source = decodeSampledBitmap(uri)
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        try {
            // One reusable row buffer keeps the extra memory to a single row instead of a full
            // pixel copy.
            val row = IntArray(source.width)
            for (y in 0 until source.height) {
                source.getPixels(row, 0, source.width, 0, y, source.width, 1)
                for (x in row.indices) {
                    val color = row[x]
                    // Luma uses 0.299/0.587/0.114 weights. A mid gray (200,200,200) gives 200, at
                    // or above the threshold, so white. Pure red gives 76, so black. Alpha is
                    // dropped, so every output pixel is opaque.
                    val gray = (
                        Color.red(color) * 0.299f +
                            Color.green(color) * 0.587f +
                            Color.blue(color) * 0.114f
                        ).roundToInt()
                    row[x] = if (gray >= BLACK_WHITE_THRESHOLD) Color.WHITE else Color.BLACK
                }
                output.setPixels(row, 0, source.width, 0, y, source.width, 1)
            }
        } finally {
            source.recycle()
        }
        try {
            saveProcessedImageInternal(output, uri)
        } finally {
            output.recycle()
        }
    }

    suspend fun saveProcessedImage(bitmap: Bitmap): ProcessedImageResult =
        withContext(Dispatchers.IO) {
            saveProcessedImageInternal(bitmap = bitmap, replaceUri = null)
        }

    /**
     * Decodes twice: a bounds-only pass reads the dimensions, then a sampled full decode stays
     * under the size limits, and the result is rotated upright.
     */
    private fun decodeSampledBitmap(uri: Uri): Bitmap {
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        decodeImage(uri, boundsOptions)
        // A failed bounds decode leaves the dimensions non-positive, which is reported as an
        // invalid image size.
        if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) {
            throw IOException("图片尺寸无效")
        }
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(boundsOptions.outWidth, boundsOptions.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = decodeImage(uri, decodeOptions) ?: throw IOException("无法读取图片")
        return applyExifOrientation(uri, decoded)
    }

    /**
     * File Uris decode by path. Other Uris try an input stream first and fall back to a file
     * descriptor when the full decode gives null. In bounds-only mode the stream pass returns even
     * though the bitmap is null, because only the options are filled.
     */
    private fun decodeImage(uri: Uri, options: BitmapFactory.Options): Bitmap? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val path = uri.path ?: return null
            return BitmapFactory.decodeFile(path, options)
        }
        contentResolver.openInputStream(uri)?.use { input ->
            val decoded = BitmapFactory.decodeStream(input, null, options)
            if (options.inJustDecodeBounds || decoded != null) {
                return decoded
            }
        }
        return openFileDescriptor(uri)?.use { descriptor ->
            BitmapFactory.decodeFileDescriptor(descriptor.fileDescriptor, null, options)
        }
    }

    /**
     * Any exception while opening becomes null, so the fallback just fails the decode.
     */
    private fun openFileDescriptor(uri: Uri): ParcelFileDescriptor? {
        return runCatching {
            contentResolver.openFileDescriptor(uri, "r")
        }.getOrNull()
    }

    /**
     * Doubles the sample size until each side fits 2400 px and the pixel count fits 8,000,000. For
     * 6000 x 4000: 1 fails (6000), 2 fails (3000), 4 gives 1500 x 1000 and passes. Powers of two
     * match how BitmapFactory treats inSampleSize.
     */
    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        while (ceil(width.toDouble() / sampleSize).toInt() > MAX_DECODE_SIZE ||
            ceil(height.toDouble() / sampleSize).toInt() > MAX_DECODE_SIZE ||
            (width.toLong() / sampleSize) * (height.toLong() / sampleSize) > MAX_DECODE_PIXELS
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Only the three pure rotations are applied. Mirrored and transposed EXIF values, like missing
     * tags, leave the bitmap unchanged.
     */
    private fun applyExifOrientation(uri: Uri, bitmap: Bitmap): Bitmap {
        val degrees = when (readExifOrientation(uri)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) return bitmap
        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        val rotated = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        // The unrotated decode is recycled here, so callers own only the returned bitmap.
        bitmap.recycle()
        return rotated
    }

    private fun readExifOrientation(uri: Uri): Int {
        // Any read failure, including a missing path or stream, counts as normal orientation.
        return runCatching {
            if (uri.scheme == ContentResolver.SCHEME_FILE) {
                val path = uri.path ?: return@runCatching ExifInterface.ORIENTATION_NORMAL
                ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } else {
                contentResolver.openInputStream(uri)?.use { input ->
                    ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                } ?: ExifInterface.ORIENTATION_NORMAL
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    }

    /**
     * Writes the JPEG first and deletes the replaced input only after the write succeeds, so a
     * failed save never loses the input. A partial file is removed and the exception rethrown.
     */
    private fun saveProcessedImageInternal(bitmap: Bitmap, replaceUri: Uri?): ProcessedImageResult {
        val file = createProcessedImageFile()
        try {
            file.outputStream().use { output ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) {
                    throw IOException("图片保存失败")
                }
            }
        } catch (exception: Throwable) {
            file.delete()
            throw exception
        }
        deleteReplacedScanImage(replaceUri = replaceUri, replacementFile = file)
        return ProcessedImageResult(
            uri = Uri.fromFile(file),
            filePath = file.absolutePath
        )
    }

    /**
     * A random UUID name makes each result a new file, so the file being replaced is never
     * overwritten.
     */
    private fun createProcessedImageFile(): File {
        val directory = File(appContext.cacheDir, SCAN_IMAGE_DIR).apply { mkdirs() }
        return File(directory, "scan_processed_${UUID.randomUUID()}.jpg")
    }

    /**
     * Deletes only an existing file Uri whose resolved path lies inside the scan directory and
     * differs from the new file. Content Uris, outside files and a null replaceUri are left alone.
     */
    private fun deleteReplacedScanImage(replaceUri: Uri?, replacementFile: File) {
        val sourcePath = replaceUri?.path ?: return
        if (replaceUri.scheme != ContentResolver.SCHEME_FILE) return
        val sourceFile = File(sourcePath)
        if (!sourceFile.exists()) return

        val scanDirectory = File(appContext.cacheDir, SCAN_IMAGE_DIR)
        val scanRoot = runCatching { scanDirectory.canonicalPath }.getOrNull() ?: return
        val sourceCanonicalPath = runCatching { sourceFile.canonicalPath }.getOrNull() ?: return
        val replacementCanonicalPath = runCatching { replacementFile.canonicalPath }.getOrNull()
        // Adding the separator stops a sibling directory sharing the prefix, such as
        // scan_images_old, from matching.
        if (!sourceCanonicalPath.startsWith("$scanRoot${File.separator}")) return
        if (sourceCanonicalPath == replacementCanonicalPath) return

        sourceFile.delete()
    }

    /**
     * Orders swapped edges before clamping, so left 0.8 and right 0.2 become the range 0.2..0.8.
     */
    private fun RectF.clamped(): RectF {
        val nextLeft = min(left, right).coerceIn(0f, 1f)
        val nextRight = max(left, right).coerceIn(0f, 1f)
        val nextTop = min(top, bottom).coerceIn(0f, 1f)
        val nextBottom = max(top, bottom).coerceIn(0f, 1f)
        if (nextRight - nextLeft < MIN_CROP_SIZE || nextBottom - nextTop < MIN_CROP_SIZE) {
            throw IllegalArgumentException("裁剪区域太小")
        }
        return RectF(nextLeft, nextTop, nextRight, nextBottom)
    }

    private fun PointF.distanceTo(other: PointF): Float {
        val dx = x - other.x
        val dy = y - other.y
        return sqrt(dx * dx + dy * dy)
    }

    private companion object {
        const val SCAN_IMAGE_DIR = "scan_images"
        /**
         * JPEG quality on the 0..100 scale used for every saved image.
         */
        const val JPEG_QUALITY = 92
        /**
         * Longest side, in pixels, that a sampled decode may keep.
         */
        const val MAX_DECODE_SIZE = 2_400
        const val MAX_DECODE_PIXELS = 8_000_000L
        const val MAX_OUTPUT_PIXELS = 8_000_000L
        /**
         * Smallest side, in pixels, of a perspective-crop output.
         */
        const val MIN_OUTPUT_SIZE = 32
        const val MIN_CROP_SIZE = 0.05f
        /**
         * Luma at or above this value (0..255 scale) becomes white, and anything below becomes
         * black.
         */
        const val BLACK_WHITE_THRESHOLD = 170
    }
}
