/*
 * Detects a long press on a rendered PDF page and turns it into text selection callbacks. It
 * hit-tests the down position against the page's text blocks and, when character selection is on,
 * against its characters, then waits for the platform long-press timeout. If the pointer stays
 * down, a character hit takes priority: dragging reports ranges from the start character to the
 * one under the finger, and lifting without a drag reports a long press on that character.
 * Otherwise the block hit drives the same flow with blocks, or the unavailable callback runs when
 * nothing was hit.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

import com.drataza.shinpdfreader.core.pdf.PdfTextBlock
import com.drataza.shinpdfreader.core.pdf.PdfTextChar

suspend fun AwaitPointerEventScope.awaitTextLongPressGesture(
    textBlocks: List<PdfTextBlock>,
    useCharacterSelection: Boolean,
    onTextCharDragSelect: (List<PdfTextChar>, Boolean) -> Unit,
    onTextCharDragEnd: () -> Unit,
    onTextCharLongPress: (PdfTextChar) -> Unit,
    useDragSelection: Boolean,
    onTextBlockDragSelect: (List<PdfTextBlock>, Boolean) -> Unit,
    onTextBlockDragEnd: () -> Unit,
    onTextBlockLongPress: (PdfTextBlock) -> Unit,
    onTextLongPressUnavailable: () -> Unit
) {
    // The Initial pass with requireUnconsumed false sees the down before descendants do, even if
    // another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // Clamped to at least one pixel so a zero-sized layout still gives the hit tests positive
    // render dimensions.
    val renderWidthPixels = size.width.toFloat().coerceAtLeast(1f)
    val renderHeightPixels = size.height.toFloat().coerceAtLeast(1f)
    // Hit-tested once at the down position, before the timeout, so the block fallback below
    // anchors on where the finger landed.
    val initialDragBlock = findBestBlockAt(
        blocks = textBlocks,
        point = down.position,
        renderWidthPixels = renderWidthPixels,
        renderHeightPixels = renderHeightPixels,
        minHitWidthPx = MinTextHitWidth.toPx(),
        minHitHeightPx = MinTextHitHeight.toPx(),
        nearbyRadiusPx = NearbyTextHitRadius.toPx()
    )
    val longPressStartPosition = down.position
    // Characters of every block, in block order, so a character range can run across block
    // boundaries.
    val pageChars = textBlocks.flatMap { it.chars }
    val initialDragChar = if (useCharacterSelection) {
        findBestCharAt(
            chars = pageChars,
            point = down.position,
            renderWidthPixels = renderWidthPixels,
            renderHeightPixels = renderHeightPixels,
            minHitWidthPx = MinTextCharHitWidth.toPx(),
            minHitHeightPx = MinTextCharHitHeight.toPx(),
            nearbyRadiusPx = NearbyTextHitRadius.toPx()
        )
    } else {
        null
    }
    // A result within the long-press timeout means the pointer was lifted, lost or moved beyond
    // touch slop first, so this gesture is not a long press and nothing is reported.
    val endedBeforeLongPress = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitStayedPressed(longPressStartPosition, down)
    } != null
    if (endedBeforeLongPress) return

    // This loop exits only by returning, so the block path below runs only when character
    // selection is off or no character was hit.
    if (initialDragChar != null) {
        var lastDragCharacter: PdfTextChar? = null
        var isDraggingCharacters = false
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null || !change.pressed) {
                if (isDraggingCharacters) {
                    onTextCharDragEnd()
                } else {
                    onTextCharLongPress(initialDragChar)
                }
                return
            }
            // Measured from the down position, not the previous event, so moving back within touch
            // slop stops updating the selection.
            val distance = (change.position - longPressStartPosition).getDistance()
            if (distance > viewConfiguration.touchSlop) {
                // Marks the move consumed so other handlers that check consumption skip it.
                change.consume()
                val draggedChar = findBestCharAt(
                    chars = pageChars,
                    point = change.position,
                    renderWidthPixels = renderWidthPixels,
                    renderHeightPixels = renderHeightPixels,
                    minHitWidthPx = MinTextCharHitWidth.toPx(),
                    minHitHeightPx = MinTextCharHitHeight.toPx(),
                    nearbyRadiusPx = NearbyTextHitRadius.toPx()
                )
                // Reports only when the hit character changes, and misses in gaps keep the last
                // range. The flag is true on the first report and false after that.
                if (draggedChar != null && draggedChar != lastDragCharacter) {
                    onTextCharDragSelect(
                        rangeBetweenChars(
                            chars = pageChars,
                            start = initialDragChar,
                            end = draggedChar
                        ),
                        !isDraggingCharacters
                    )
                    lastDragCharacter = draggedChar
                    isDraggingCharacters = true
                }
            }
        } while (true)
    }

    if (initialDragBlock == null) {
        onTextLongPressUnavailable()
        return
    }

    // Without drag selection, the block is reported at once without waiting for the release.
    if (!useDragSelection) {
        onTextBlockLongPress(initialDragBlock)
        return
    }

    var lastDragBlock: PdfTextBlock? = null
    var isDraggingBlocks = false
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) {
            if (isDraggingBlocks) {
                onTextBlockDragEnd()
            } else {
                onTextBlockLongPress(initialDragBlock)
            }
            return
        }
        val distance = (change.position - longPressStartPosition).getDistance()
        if (distance > viewConfiguration.touchSlop) {
            change.consume()
            val draggedBlock = findBestBlockAt(
                blocks = textBlocks,
                point = change.position,
                renderWidthPixels = renderWidthPixels,
                renderHeightPixels = renderHeightPixels,
                minHitWidthPx = MinTextHitWidth.toPx(),
                minHitHeightPx = MinTextHitHeight.toPx(),
                nearbyRadiusPx = NearbyTextHitRadius.toPx()
            )
            // Same dedupe as the character loop: a new block range is reported only when the block
            // under the finger changes.
            if (draggedBlock != null && draggedBlock != lastDragBlock) {
                onTextBlockDragSelect(
                    rangeBetween(
                        blocks = textBlocks,
                        start = initialDragBlock,
                        end = draggedBlock
                    ),
                    !isDraggingBlocks
                )
                lastDragBlock = draggedBlock
                isDraggingBlocks = true
            }
        }
    } while (true)
}
