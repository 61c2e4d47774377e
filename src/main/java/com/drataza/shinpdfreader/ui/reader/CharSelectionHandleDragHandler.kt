/*
 * Turns a drag on a text-selection handle into a new character range on a PDF page. The handler
 * tracks one page-space position per drag. It starts at the handle's top-left plus the touch point
 * and then adds each movement. On each step it finds the best character at that position and
 * builds a range between the anchor character and that hit, which it passes to onSelectionChange.
 * The anchor, the page characters and the handle position come from State holders, so each drag
 * uses their latest values.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.drataza.shinpdfreader.core.pdf.PdfTextChar

internal class CharSelectionHandleDragHandler(
    private val widthPx: Float,
    private val heightPx: Float,
    private val latestHandleTopLeftPx: State<Offset>,
    private val isStartHandle: Boolean,
    private val onSelectionChange: (List<PdfTextChar>) -> Unit,
    private val latestAnchorChar: State<PdfTextChar?>,
    private val latestPageTextChars: State<List<PdfTextChar>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Lives across onDrag calls so the movement adds up, and onDragStart resets it for each
        // new drag. For example, a handle at (100, 200) touched at (4, 6) starts at (104, 206),
        // and a move of (10, 0) gives (114, 206), passed through coerceInPage with the page size.
        var pageDragPosition = Offset.Zero

        detectDragGestures(
            onDragStart = {
                pageDragPosition = readHandleTopLeft(latestHandleTopLeftPx)
                    .plus(it)
                    .coerceInPage(widthPx, heightPx)
            },
            onDrag = { change, amount ->
                change.consume()
                val anchor = readAnchorChar(latestAnchorChar) ?: return@detectDragGestures
                val chars = readPageTextChars(latestPageTextChars)
                if (chars.isEmpty()) return@detectDragGestures
                pageDragPosition = (pageDragPosition + amount).coerceInPage(widthPx, heightPx)
                val hit = chars.findBestCharAt(
                    position = pageDragPosition,
                    widthPx = widthPx,
                    heightPx = heightPx,
                    minHitWidth = MinTextCharHitWidth.toPx(),
                    minHitHeight = MinTextCharHitHeight.toPx(),
                    nearbyRadius = SelectionHandleNearbyRadius.toPx(),
                ) ?: return@detectDragGestures
                val range = rangeForDraggedHandle(chars, anchor, hit, isStartHandle)
                if (range.isNotEmpty()) {
                    // An empty range is skipped, so the current selection stays in place.
                    onSelectionChange(range)
                }
            },
        )
    }
}
