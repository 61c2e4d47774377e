/*
 * Reads PDFs from a file or content Uri with PDFBox on the IO dispatcher, and extracts text from
 * one page or searches every page. Each public method initializes the PDFBox resource loader
 * before loading, opens its own document through openDocument and closes it with use, so calls
 * share no state. extractPageText reads plain text with getText. The other methods drive a
 * PDFTextStripper subclass through writeText into a discarding writer, collect results in its
 * writeString override, and read them afterwards. PositionAwareTextStripper builds line and
 * paragraph boxes, TextMatchStripper builds keyword highlight boxes, and SearchTextStripper
 * gathers snippets around each hit.
 */
package com.drataza.shinpdfreader.core.pdf

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.io.IOException
import java.io.Writer
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class PdfTextService(context: Context) {
    /**
     * Keeps the application context rather than the one passed in, so the service does not hold a
     * shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    /**
     * Returns the page's text in reading order, trimmed at both ends; pageIndex is 0-based.
     */
    suspend fun extractPageText(uri: Uri, pageIndex: Int): PdfPageText = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        openDocument(uri).use { document ->
            if (pageIndex !in 0 until document.numberOfPages) {
                throw IllegalArgumentException("页码超出范围")
            }
            val stripper = PDFTextStripper().apply {
                // PDFTextStripper counts pages from 1, so index 0 maps to page 1; equal start and
                // end pages limit extraction to that single page.
                startPage = pageIndex + 1
                endPage = pageIndex + 1
                // Orders text by its position on the page rather than by content-stream order,
                // which the block merging and search counters rely on.
                sortByPosition = true
            }
            val text = stripper.getText(document).trim()
            PdfPageText(pageIndex = pageIndex, text = text)
        }
    }

    /**
     * Returns paragraph-level blocks whose coordinates are fractions of the page's media box.
     */
    suspend fun extractPageTextBlocks(uri: Uri, pageIndex: Int): List<PdfTextBlock> = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        openDocument(uri).use { document ->
            if (pageIndex !in 0 until document.numberOfPages) {
                throw IllegalArgumentException("页码超出范围")
            }
            val page = document.getPage(pageIndex)
            val mediaBox = page.mediaBox
            // The floor of 1 keeps the later divisions finite when a media box has zero width or
            // height.
            val pageWidth = mediaBox.width.coerceAtLeast(1f)
            val pageHeight = mediaBox.height.coerceAtLeast(1f)
            val stripper = PositionAwareTextStripper(
                pageIndex = pageIndex,
                pageWidth = pageWidth,
                pageHeight = pageHeight
            ).apply {
                startPage = pageIndex + 1
                endPage = pageIndex + 1
                sortByPosition = true
            }
            // writeText only drives the writeString callbacks; the text it writes is discarded,
            // and blocks is read once the page is done.
            stripper.writeText(document, NoOpWriter)
            stripper.blocks
        }
    }

    /**
     * Returns the raw line blocks, sorted by top and then left, without merging them into
     * paragraphs.
     */
    suspend fun extractPageEditTextBlocks(uri: Uri, pageIndex: Int): List<PdfTextBlock> = withContext(Dispatchers.IO) {
        PDFBoxResourceLoader.init(appContext)
        openDocument(uri).use { document ->
            if (pageIndex !in 0 until document.numberOfPages) {
                throw IllegalArgumentException("页码超出范围")
            }
            val page = document.getPage(pageIndex)
            val mediaBox = page.mediaBox
            val pageWidth = mediaBox.width.coerceAtLeast(1f)
            val pageHeight = mediaBox.height.coerceAtLeast(1f)
            val stripper = PositionAwareTextStripper(
                pageIndex = pageIndex,
                pageWidth = pageWidth,
                pageHeight = pageHeight
            ).apply {
                startPage = pageIndex + 1
                endPage = pageIndex + 1
                sortByPosition = true
            }
            stripper.writeText(document, NoOpWriter)
            stripper.editBlocks
        }
    }

    /**
     * Returns one highlight block per keyword hit on the page; a blank query returns an empty list
     * without opening the file.
     */
    suspend fun extractPageTextMatches(
        uri: Uri,
        pageIndex: Int,
        query: String
    ): List<PdfTextBlock> = withContext(Dispatchers.IO) {
        val keyword = query.trim()
        if (keyword.isBlank()) return@withContext emptyList()

        PDFBoxResourceLoader.init(appContext)
        openDocument(uri).use { document ->
            if (pageIndex !in 0 until document.numberOfPages) {
                throw IllegalArgumentException("页码超出范围")
            }
            val page = document.getPage(pageIndex)
            val mediaBox = page.mediaBox
            val pageWidth = mediaBox.width.coerceAtLeast(1f)
            val pageHeight = mediaBox.height.coerceAtLeast(1f)
            val stripper = TextMatchStripper(
                pageIndex = pageIndex,
                pageWidth = pageWidth,
                pageHeight = pageHeight,
                keyword = keyword
            ).apply {
                startPage = pageIndex + 1
                endPage = pageIndex + 1
                sortByPosition = true
            }
            stripper.writeText(document, NoOpWriter)
            stripper.matches
        }
    }

    /**
     * Searches every page in order and numbers hits both across the document and within each page,
     * starting at 1. The trimmed keyword is matched without regard to case, and results stop at
     * 500 in total and 100 per page.
     */
    suspend fun searchText(uri: Uri, query: String): List<PdfTextSearchResult> = withContext(Dispatchers.IO) {
        val keyword = query.trim()
        if (keyword.isBlank()) return@withContext emptyList()

        PDFBoxResourceLoader.init(appContext)
        openDocument(uri).use { document ->
            val results = mutableListOf<PdfTextSearchResult>()
            var matchIndex = 0
            for (pageIndex in 0 until document.numberOfPages) {
                // Throws if the coroutine was cancelled, so a long search stops between pages and
                // between hits instead of scanning the whole file.
                coroutineContext.ensureActive()
                // A new stripper per page keeps its snippet list, and so its 100-hit cap, scoped
                // to one page.
                val stripper = SearchTextStripper(keyword).apply {
                    startPage = pageIndex + 1
                    endPage = pageIndex + 1
                    sortByPosition = true
                }
                stripper.writeText(document, NoOpWriter)

                var pageMatchIndex = 0
                for (snippet in stripper.snippets) {
                    coroutineContext.ensureActive()
                    matchIndex++
                    pageMatchIndex++
                    results.add(
                        PdfTextSearchResult(
                            pageIndex = pageIndex,
                            occurrenceIndex = matchIndex,
                            pageOccurrenceIndex = pageMatchIndex,
                            snippet = snippet.text,
                            matchStart = snippet.matchStart,
                            matchLength = snippet.matchLength
                        )
                    )
                    // return@use hands back the partial list and still closes the document.
                    // Because each page gives at most 100 hits, reaching this cap needs hits from
                    // at least five pages.
                    if (results.size >= MAX_SEARCH_RESULTS) return@use results
                }
            }
            results
        }
    }

    /**
     * Loads with at most 16 MiB of buffers in main memory; anything larger spills to temp files in
     * the cache scratch directory. file Uris are read from their path; all other schemes go
     * through the content resolver, and a null stream becomes an IOException. The stream is closed
     * once loading finishes.
     */
    internal fun openDocument(uri: Uri): PDDocument {
        val memorySetting = MemoryUsageSetting.setupMixed(PDFBOX_MAX_MAIN_MEMORY_BYTES)
            .setTempDir(pdfBoxScratchDir())
        return if (uri.scheme == "file") {
            val path = uri.path ?: throw IOException("文件路径无效")
            PDDocument.load(File(path), memorySetting)
        } else {
            contentResolver.openInputStream(uri)?.use { input ->
                PDDocument.load(input, memorySetting)
            } ?: throw IOException("无法读取 PDF")
        }
    }

    /**
     * Creates the scratch directory under the cache dir when it is missing, and returns it either
     * way.
     */
    private fun pdfBoxScratchDir(): File {
        return File(appContext.cacheDir, PDFBOX_SCRATCH_DIR).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * matchStart is an offset into text and counts any leading ellipsis.
     */
    internal data class SearchSnippet(
        val text: String,
        val matchStart: Int,
        val matchLength: Int
    )

    /**
     * Declared inner so that it can call the service's buildSnippet and compactWhitespace.
     */
    internal inner class SearchTextStripper(
        private val keyword: String
    ) : PDFTextStripper() {
        val snippets = mutableListOf<SearchSnippet>()

        override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
            // Stops once the page has 100 snippets, even in the middle of a page.
            if (keyword.isBlank() || snippets.size >= MAX_PAGE_SEARCH_RESULTS) return
            // Collapses whitespace and keeps only the first 12,000 characters of each run, so hits
            // beyond that point are never found.
            val cleanText = compactWhitespace(text).take(MAX_SEARCH_LINE_CHARS)
            if (cleanText.isBlank() || cleanText.length < keyword.length) return
            var searchFrom = 0
            // The bound stops the scan once too few characters remain to hold another match.
            while (searchFrom <= cleanText.length - keyword.length && snippets.size < MAX_PAGE_SEARCH_RESULTS) {
                val index = cleanText.indexOf(
                    string = keyword,
                    startIndex = searchFrom,
                    ignoreCase = true
                )
                if (index < 0) break
                snippets.add(buildSnippet(cleanText, index, keyword.length))
                // Resumes after the whole match, so hits never overlap: in "aaaa", "aa" is found
                // at 0 and 2 but not at 1.
                searchFrom = (index + keyword.length).coerceAtLeast(index + 1)
            }
        }
    }

    /**
     * Keeps up to 10 characters before the match and 48 after it, adding "..." where text was cut.
     * Example: a 100-char line with a 5-char match at 30 takes characters 20 to 83, cut on both
     * sides, so matchStart = 3 + 10 = 13 and matchLength = 5.
     */
    private fun buildSnippet(text: String, matchIndex: Int, matchLength: Int): SearchSnippet {
        // The clamp keeps every substring call below within the bounds of text.
        val safeMatchIndex = matchIndex.coerceIn(0, text.length)
        val prefixStart = (safeMatchIndex - 10).coerceAtLeast(0)
        val suffixEnd = (safeMatchIndex + matchLength + 48).coerceAtMost(text.length)
        val leadingEllipsis = if (prefixStart > 0) "..." else ""
        val trailingEllipsis = if (suffixEnd < text.length) "..." else ""
        // The line is compacted already, so the pieces keep the spaces between them.
        val preMatch = text.substring(prefixStart, safeMatchIndex)
        val match = text.substring(safeMatchIndex, (safeMatchIndex + matchLength).coerceAtMost(text.length))
        val postMatch = text.substring((safeMatchIndex + matchLength).coerceAtMost(text.length), suffixEnd)
        val snippet = buildString {
            append(leadingEllipsis)
            append(preMatch)
            append(match)
            append(postMatch)
            append(trailingEllipsis)
        }
        return SearchSnippet(
            text = snippet,
            matchStart = leadingEllipsis.length + preMatch.length,
            matchLength = match.length.coerceAtLeast(1)
        )
    }

    /**
     * Turns each run of whitespace into one space and drops leading whitespace; a trailing run
     * stays as one space. Example: "  a \t b  " becomes "a b ".
     */
    private fun compactWhitespace(text: String): String {
        if (text.isEmpty()) return text
        val result = StringBuilder(text.length)
        var lastWasWhitespace = false
        for (char in text) {
            if (char.isWhitespace()) {
                if (!lastWasWhitespace && result.isNotEmpty()) {
                    result.append(' ')
                }
                lastWasWhitespace = true
            } else {
                result.append(char)
                lastWasWhitespace = false
            }
        }
        return result.toString()
    }

    /**
     * Pairs each UTF-16 char with its TextPosition, so that an index into the joined string maps
     * straight back to a glyph position.
     */
    private data class PositionedChar(
        val char: Char,
        val position: TextPosition
    )

    /**
     * Turns each writeString run into a line block with a normalized box, a majority bold and
     * italic flag, and per-character boxes. lineBlocks fills up during writeText, and both views
     * are computed from it on each access.
     */
    private class PositionAwareTextStripper(
        private val pageIndex: Int,
        private val pageWidth: Float,
        private val pageHeight: Float
    ) : PDFTextStripper() {
        private val lineBlocks = mutableListOf<PdfTextBlock>()

        val blocks: List<PdfTextBlock>
            get() = toParagraphBlocks(lineBlocks)

        val editBlocks: List<PdfTextBlock>
            get() = lineBlocks.sortedWith(compareBy<PdfTextBlock> { it.top }.thenBy { it.left })

        override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
            // Unlike compactWhitespace, this also trims both ends, so a run made only of
            // whitespace becomes blank and is skipped.
            val cleanText = text.replace(Regex("\\s+"), " ").trim()
            if (cleanText.isBlank() || textPositions.isEmpty()) return

            // The extreme seeds let the first position set every edge through min and max.
            var left = Float.MAX_VALUE
            var top = Float.MAX_VALUE
            var right = 0f
            var bottom = 0f
            textPositions.forEach { pos ->
                val itemLeft = pos.xDirAdj
                // yDirAdj is the baseline measured from the top of the page, so the glyph's top is
                // the baseline minus its height.
                val itemTop = pos.yDirAdj - pos.heightDir
                val itemRight = pos.xDirAdj + pos.widthDirAdj
                val itemBottom = pos.yDirAdj
                left = min(left, itemLeft)
                top = min(top, itemTop)
                right = max(right, itemRight)
                bottom = max(bottom, itemBottom)
            }
            // Needs a strict majority: with 5 positions, at least 3 must be bold, because 5 / 2 is
            // 2 in integer division.
            val isBold = textPositions.count { isBoldStyle(it) } > textPositions.size / 2
            val isItalic = textPositions.count { isItalicStyle(it) } > textPositions.size / 2
            // Drops runs whose box has no width or no height.
            if (right <= left || bottom <= top) return

            // Converts edges into fractions of the media box, clamped to 0..1. Example: x = 72 on
            // a 612-wide page gives about 0.118.
            val normalizedLeft = (left / pageWidth).coerceIn(0f, 1f)
            val normalizedTop = (top / pageHeight).coerceIn(0f, 1f)
            val normalizedRight = (right / pageWidth).coerceIn(0f, 1f)
            val normalizedBottom = (bottom / pageHeight).coerceIn(0f, 1f)

            val chars = textPositions.flatMap { it.toPdfTextChars() }

            // A line block carries one line rectangle equal to its own box.
            lineBlocks.add(
                PdfTextBlock(
                    pageIndex = pageIndex,
                    text = cleanText,
                    left = normalizedLeft,
                    top = normalizedTop,
                    right = normalizedRight,
                    bottom = normalizedBottom,
                    isBold = isBold,
                    isItalic = isItalic,
                    lineRects = listOf(
                        PdfTextLineRect(
                            left = normalizedLeft,
                            top = normalizedTop,
                            right = normalizedRight,
                            bottom = normalizedBottom
                        )
                    ),
                    chars = chars
                )
            )
        }

        // Splits the glyph's width evenly across its code points; coordinates are normalized by the text position's own page size.
        private fun TextPosition.toPdfTextChars(): List<PdfTextChar> {
            // NUL code points are dropped before the glyph's width is split.
            val codePoints = unicode.orEmpty().toCodePointStrings().filter { it != "\u0000" }
            if (codePoints.isEmpty()) return emptyList()

            // Example: a glyph 12 wide that maps to 3 code points gives each one a slice 4 wide.
            val width = widthDirAdj / codePoints.size.coerceAtLeast(1)
            val charTop = yDirAdj - heightDir
            val charBottom = yDirAdj
            return codePoints.mapIndexedNotNull { index, text ->
                val charLeft = xDirAdj + width * index
                // The last slice ends exactly at the glyph's right edge, so rounding in the
                // division cannot shorten the final character.
                val charRight = if (index == codePoints.lastIndex) {
                    xDirAdj + widthDirAdj
                } else {
                    charLeft + width
                }
                // Slices with no width or no height are left out of the list.
                if (charRight <= charLeft || charBottom <= charTop) return@mapIndexedNotNull null
                PdfTextChar(
                    pageIndex = pageIndex,
                    text = text,
                    left = (charLeft / this.pageWidth).coerceIn(0f, 1f),
                    top = (charTop / this.pageHeight).coerceIn(0f, 1f),
                    right = (charRight / this.pageWidth).coerceIn(0f, 1f),
                    bottom = (charBottom / this.pageHeight).coerceIn(0f, 1f)
                )
            }
        }

        /**
         * Sorts lines by top and then left, then groups them greedily: each line joins the current
         * paragraph when canMergeWith accepts it after that paragraph's last line. Each group
         * becomes one block with the union box, lines joined by newlines, majority styles counted
         * per line, and all line rects and chars concatenated.
         */
        private fun toParagraphBlocks(blocks: List<PdfTextBlock>): List<PdfTextBlock> {
            if (blocks.isEmpty()) return emptyList()
            val sortedBlocks = blocks.sortedWith(compareBy<PdfTextBlock> { it.top }.thenBy { it.left })
            val paragraphs = mutableListOf<MutableList<PdfTextBlock>>()

            sortedBlocks.forEach { block ->
                val current = paragraphs.lastOrNull()
                val last = current?.lastOrNull()
                // Only the last line of the open paragraph is compared, so the decision to merge
                // depends on the nearest line above.
                if (current == null || last == null || !canMergeWith(last, block)) {
                    paragraphs.add(mutableListOf(block))
                } else {
                    current.add(block)
                }
            }

            return paragraphs.map { group ->
                val text = group.joinToString(separator = "\n") { it.text }.trim()
                PdfTextBlock(
                    pageIndex = pageIndex,
                    text = text,
                    left = group.minOf { it.left },
                    top = group.minOf { it.top },
                    right = group.maxOf { it.right },
                    bottom = group.maxOf { it.bottom },
                    isBold = group.count { it.isBold } > group.size / 2,
                    isItalic = group.count { it.isItalic } > group.size / 2,
                    lineRects = group.flatMap { it.lineRects.ifEmpty {
                        listOf(
                            PdfTextLineRect(
                                left = it.left,
                                top = it.top,
                                right = it.right,
                                bottom = it.bottom
                            )
                        )
                    } },
                    chars = group.flatMap { it.chars }
                )
            }
        }

        private fun canMergeWith(current: PdfTextBlock, next: PdfTextBlock): Boolean {
            val currentHeight = (current.bottom - current.top).coerceAtLeast(MIN_LINE_HEIGHT)
            val nextHeight = (next.bottom - next.top).coerceAtLeast(MIN_LINE_HEIGHT)
            val lineHeight = max(currentHeight, nextHeight)
            val verticalGap = next.top - current.bottom
            if (verticalGap < -lineHeight * 0.35f || verticalGap > lineHeight * 1.8f) return false

            val overlap = min(current.right, next.right) - max(current.left, next.left)
            // The width floor keeps very narrow lines from inflating the ratio. The overlap is
            // negative when lines sit side by side, so they can only merge through the indent
            // test.
            val minWidth = min(current.right - current.left, next.right - next.left).coerceAtLeast(MIN_LINE_WIDTH)
            val overlapRatio = overlap / minWidth
            val leftIndentDistance = abs(current.left - next.left)

            return overlapRatio >= 0.35f || leftIndentDistance <= 0.08f
        }
    }

    /**
     * Finds the keyword, ignoring case, in each writeString run and records a highlight box for
     * every hit that passes the size limits. A match split across two runs is not found.
     */
    private class TextMatchStripper(
        private val pageIndex: Int,
        private val pageWidth: Float,
        private val pageHeight: Float,
        private val keyword: String
    ) : PDFTextStripper() {
        val matches = mutableListOf<PdfTextBlock>()

        override fun writeString(text: String, textPositions: MutableList<TextPosition>) {
            if (textPositions.isEmpty() || keyword.isBlank()) return
            // Builds one entry per UTF-16 char, so fullText indices line up with chars; a position
            // whose unicode has several chars appears once for each of them.
            val chars = textPositions.flatMap { position ->
                position.unicode.orEmpty()
                    .filter { it != '\u0000' }
                    .map { char -> PositionedChar(char, position) }
            }
            if (chars.isEmpty()) return

            val fullText = buildString {
                chars.forEach { item -> append(item.char) }
            }
            var searchFrom = 0
            while (true) {
                val index = fullText.indexOf(
                    string = keyword,
                    startIndex = searchFrom,
                    ignoreCase = true
                )
                if (index < 0) break

                // The clamp keeps the subList within chars.
                val endExclusive = (index + keyword.length).coerceAtMost(chars.size)
                val matchedPositions = chars.subList(index, endExclusive).map { it.position }
                val matchedText = fullText.substring(index, endExclusive)
                createMatchBlock(matchedText, matchedPositions)?.let(matches::add)
                // Resumes after the match, so hits do not overlap.
                searchFrom = index + keyword.length
            }
        }

        /**
         * Takes the union of the matched glyph boxes and normalizes it. Returns null when the box
         * is degenerate, taller than 0.08 of the page, or larger in area than 0.035. Example: a
         * box 0.5 wide and 0.08 tall has area 0.04, so it is rejected.
         */
        private fun createMatchBlock(text: String, positions: List<TextPosition>): PdfTextBlock? {
            if (positions.isEmpty() || text.isBlank()) return null

            var left = Float.MAX_VALUE
            var top = Float.MAX_VALUE
            var right = 0f
            var bottom = 0f
            positions.forEach { position ->
                val itemLeft = position.xDirAdj
                val itemTop = position.yDirAdj - position.heightDir
                val itemRight = position.xDirAdj + position.widthDirAdj
                val itemBottom = position.yDirAdj
                left = min(left, itemLeft)
                top = min(top, itemTop)
                right = max(right, itemRight)
                bottom = max(bottom, itemBottom)
            }
            if (right <= left || bottom <= top) return null

            val normalizedLeft = (left / pageWidth).coerceIn(0f, 1f)
            val normalizedTop = (top / pageHeight).coerceIn(0f, 1f)
            val normalizedRight = (right / pageWidth).coerceIn(0f, 1f)
            val normalizedBottom = (bottom / pageHeight).coerceIn(0f, 1f)
            val normalizedWidth = normalizedRight - normalizedLeft
            val normalizedHeight = normalizedBottom - normalizedTop
            if (normalizedHeight > MAX_MATCH_HIGHLIGHT_HEIGHT ||
                normalizedWidth * normalizedHeight > MAX_MATCH_HIGHLIGHT_AREA
            ) {
                return null
            }

            // Match blocks carry no style flags and no per-character boxes.
            return PdfTextBlock(
                pageIndex = pageIndex,
                text = text.trim(),
                left = normalizedLeft,
                top = normalizedTop,
                right = normalizedRight,
                bottom = normalizedBottom,
                isBold = false,
                isItalic = false,
                lineRects = listOf(
                    PdfTextLineRect(
                        left = normalizedLeft,
                        top = normalizedTop,
                        right = normalizedRight,
                        bottom = normalizedBottom
                    )
                )
            )
        }
    }

    /**
     * Sink for writeText: the strippers collect their results in writeString overrides, so
     * anything written here is thrown away.
     */
    private object NoOpWriter : Writer() {
        override fun write(cbuf: CharArray, off: Int, len: Int) = Unit
        override fun flush() = Unit
        override fun close() = Unit
    }

    private companion object {
        /**
         * These four limits are fractions of the page size; the rest are counts, a byte size and a
         * directory name.
         */
        const val MIN_LINE_HEIGHT = 0.008f
        const val MIN_LINE_WIDTH = 0.04f
        const val MAX_MATCH_HIGHLIGHT_HEIGHT = 0.08f
        const val MAX_MATCH_HIGHLIGHT_AREA = 0.035f
        const val MAX_SEARCH_RESULTS = 500
        const val MAX_PAGE_SEARCH_RESULTS = 100
        const val MAX_SEARCH_LINE_CHARS = 12_000
        const val PDFBOX_MAX_MAIN_MEMORY_BYTES = 16L * 1024L * 1024L
        const val PDFBOX_SCRATCH_DIR = "pdfbox_scratch"

        /**
         * Matches on a lowercased substring of the font name, so names containing "medium" also
         * count as bold. A position with no font gives an empty name and returns false. Locale.US
         * avoids lowercasing rules that depend on the locale.
         */
        fun isBoldStyle(position: TextPosition): Boolean {
            val fontName = position.font?.name.orEmpty().lowercase(Locale.US)
            return fontName.contains("bold") ||
                fontName.contains("black") ||
                fontName.contains("heavy") ||
                fontName.contains("semibold") ||
                fontName.contains("demibold") ||
                fontName.contains("medium")
        }

        fun isItalicStyle(position: TextPosition): Boolean {
            val fontName = position.font?.name.orEmpty().lowercase(Locale.US)
            return fontName.contains("italic") ||
                fontName.contains("oblique") ||
                fontName.contains("slanted")
        }
    }
}

/**
 * Splits into whole code points, so a surrogate pair such as an emoji stays one string instead of
 * two halves.
 */
private fun String.toCodePointStrings(): List<String> {
    if (isEmpty()) return emptyList()
    val characters = ArrayList<String>(length)
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        characters += String(Character.toChars(codePoint))
        index += Character.charCount(codePoint)
    }
    return characters
}
