package com.drataza.shinpdfreader.ui.reader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import com.drataza.shinpdfreader.core.pdf.PdfTextBlock
import com.drataza.shinpdfreader.core.pdf.PdfTextChar
import kotlin.math.hypot

/** Smallest touch target around a text block, so thin lines stay easy to hit. */
internal val MinTextHitWidth = 24.dp
internal val MinTextHitHeight = 24.dp

/** How far from a block or character a press still picks the nearest one. */
internal val NearbyTextHitRadius = 16.dp

/** Smallest touch target around one character. */
internal val MinTextCharHitWidth = 12.dp
internal val MinTextCharHitHeight = 20.dp

/** How far from a character a dragged selection handle still picks it. */
internal val SelectionHandleNearbyRadius = 28.dp

/**
 * The rectangle (in 0..1 page units) under point, grown to the minimum hit size, that contains it;
 * else the nearest one within nearbyRadiusPx; else -1.
 */
private fun bestHitIndex(
    rects: List<Rect>,
    point: Offset,
    renderWidthPixels: Float,
    renderHeightPixels: Float,
    minHitWidthPx: Float,
    minHitHeightPx: Float,
    nearbyRadiusPx: Float,
): Int {
    var best = -1
    var bestDistance = Float.MAX_VALUE
    rects.forEachIndexed { index, rect ->
        val left = rect.left * renderWidthPixels
        val top = rect.top * renderHeightPixels
        val right = rect.right * renderWidthPixels
        val bottom = rect.bottom * renderHeightPixels
        val growX = ((minHitWidthPx - (right - left)) / 2f).coerceAtLeast(0f)
        val growY = ((minHitHeightPx - (bottom - top)) / 2f).coerceAtLeast(0f)
        val dx = maxOf(left - growX - point.x, 0f, point.x - right - growX)
        val dy = maxOf(top - growY - point.y, 0f, point.y - bottom - growY)
        val distance = hypot(dx, dy)
        if (distance <= nearbyRadiusPx && distance < bestDistance) {
            best = index
            bestDistance = distance
        }
    }
    return best
}

internal fun findBestBlockAt(
    blocks: List<PdfTextBlock>,
    point: Offset,
    renderWidthPixels: Float,
    renderHeightPixels: Float,
    minHitWidthPx: Float,
    minHitHeightPx: Float,
    nearbyRadiusPx: Float,
): PdfTextBlock? = blocks.getOrNull(
    bestHitIndex(
        blocks.map { Rect(it.left, it.top, it.right, it.bottom) },
        point, renderWidthPixels, renderHeightPixels, minHitWidthPx, minHitHeightPx, nearbyRadiusPx
    )
)

internal fun findBestCharAt(
    chars: List<PdfTextChar>,
    point: Offset,
    renderWidthPixels: Float,
    renderHeightPixels: Float,
    minHitWidthPx: Float,
    minHitHeightPx: Float,
    nearbyRadiusPx: Float,
): PdfTextChar? = chars.getOrNull(
    bestHitIndex(
        chars.map { Rect(it.left, it.top, it.right, it.bottom) },
        point, renderWidthPixels, renderHeightPixels, minHitWidthPx, minHitHeightPx, nearbyRadiusPx
    )
)

@JvmName("findBestCharInList")
internal fun List<PdfTextChar>.findBestCharAt(
    position: Offset,
    widthPx: Float,
    heightPx: Float,
    minHitWidth: Float,
    minHitHeight: Float,
    nearbyRadius: Float,
): PdfTextChar? = findBestCharAt(this, position, widthPx, heightPx, minHitWidth, minHitHeight, nearbyRadius)

/** The characters from start to end in reading order, whichever comes first. */
internal fun rangeBetweenChars(chars: List<PdfTextChar>, start: PdfTextChar, end: PdfTextChar): List<PdfTextChar> {
    val from = chars.indexOf(start)
    val to = chars.indexOf(end)
    if (from < 0 || to < 0) return emptyList()
    return chars.subList(minOf(from, to), maxOf(from, to) + 1)
}

/** The blocks from start to end in page order, whichever comes first. */
internal fun rangeBetween(blocks: List<PdfTextBlock>, start: PdfTextBlock, end: PdfTextBlock): List<PdfTextBlock> {
    val from = blocks.indexOf(start)
    val to = blocks.indexOf(end)
    if (from < 0 || to < 0) return emptyList()
    return blocks.subList(minOf(from, to), maxOf(from, to) + 1)
}

/**
 * The selection after a handle moves to hit: the anchor is the character at the selection's other
 * end, and the start handle may not pass it (nor the end handle fall before it).
 */
internal fun rangeForDraggedHandle(
    chars: List<PdfTextChar>,
    anchor: PdfTextChar,
    hit: PdfTextChar,
    isStartHandle: Boolean,
): List<PdfTextChar> {
    val anchorIndex = chars.indexOf(anchor)
    val hitIndex = chars.indexOf(hit)
    if (anchorIndex < 0 || hitIndex < 0) return emptyList()
    return if (isStartHandle) {
        chars.subList(minOf(hitIndex, anchorIndex), anchorIndex + 1)
    } else {
        chars.subList(anchorIndex, maxOf(hitIndex, anchorIndex) + 1)
    }
}

internal fun readHandleTopLeft(latest: State<Offset>): Offset = latest.value

internal fun readAnchorChar(latest: State<PdfTextChar?>): PdfTextChar? = latest.value

internal fun readPageTextChars(latest: State<List<PdfTextChar>>): List<PdfTextChar> = latest.value

internal fun Offset.coerceInPage(widthPx: Float, heightPx: Float): Offset =
    Offset(x.coerceIn(0f, widthPx), y.coerceIn(0f, heightPx))

/** The explosion token whose laid-out chip contains position (relative to the container). */
internal fun tokenIndexAt(
    tokenRects: SnapshotStateMap<Int, Rect>,
    containerRect: MutableState<Rect>,
    position: Offset,
): Int? {
    val point = position + containerRect.value.topLeft
    return tokenRects.entries.firstOrNull { (_, rect) -> rect.contains(point) }?.key
}

internal fun setDragStartIndex(dragStartIndex: MutableState<Int?>, index: Int?) {
    dragStartIndex.value = index
}

internal fun setDragBaseSelection(dragBaseSelection: MutableState<Set<Int>>, selection: Set<Int>) {
    dragBaseSelection.value = selection
}

internal fun setDragDeselectMode(dragDeselectMode: MutableState<Boolean>, deselect: Boolean) {
    dragDeselectMode.value = deselect
}

internal fun setEdgeScrollDelta(edgeScrollDelta: MutableState<Float>, delta: Float) {
    edgeScrollDelta.value = delta
}

internal fun readLatestSelectedIndexes(latest: State<Set<Int>>): Set<Int> = latest.value

/**
 * Applies the drag from its start token to targetIndex over the selection the drag began with:
 * the tokens in between are added, or removed when the drag began on a selected token.
 */
internal fun selectRangeTo(
    dragStartIndex: MutableState<Int?>,
    dragDeselectMode: MutableState<Boolean>,
    dragBaseSelection: MutableState<Set<Int>>,
    selectedIndexes: MutableState<Set<Int>>,
    targetIndex: Int,
) {
    val start = dragStartIndex.value ?: return
    val range = (minOf(start, targetIndex)..maxOf(start, targetIndex)).toSet()
    selectedIndexes.value = if (dragDeselectMode.value) {
        dragBaseSelection.value - range
    } else {
        dragBaseSelection.value + range
    }
}

/** Scrolls while the finger is within edgeAutoScrollSizePx of the top or bottom edge. */
internal fun updateEdgeAutoScroll(
    edgeAutoScrollSizePx: Float,
    edgeScrollDelta: MutableState<Float>,
    positionY: Float,
    height: Int,
) {
    edgeScrollDelta.value = when {
        positionY < edgeAutoScrollSizePx -> -(edgeAutoScrollSizePx - positionY)
        positionY > height - edgeAutoScrollSizePx -> positionY - (height - edgeAutoScrollSizePx)
        else -> 0f
    }
}
