/*
 * Lets a press and drag over laid-out tokens change a contiguous run of selected token indexes.
 * When a token is pressed, the handler stores that token, a copy of the current selection, and
 * whether the token was already selected, which marks the drag as a deselect. Once the finger
 * moves past touch slop, each move calls selectRangeTo with the token under the pointer and
 * updates the edge auto-scroll delta from the pointer's y position. When the pointer lifts or goes
 * missing, the shared drag state and the scroll delta are reset.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TextExplosionDragHandler(
    private val tokenRects: SnapshotStateMap<Int, Rect>,
    private val containerRect: MutableState<Rect>,
    private val dragStartIndex: MutableState<Int?>,
    private val latestSelectedIndexes: State<Set<Int>>,
    private val dragBaseSelection: MutableState<Set<Int>>,
    private val dragDeselectMode: MutableState<Boolean>,
    private val selectedIndexes: MutableState<Set<Int>>,
    private val edgeAutoScrollSizePx: Float,
    private val edgeScrollDelta: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass sees events before child handlers do. With requireUnconsumed false,
            // a press that was already consumed still starts a gesture.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // A press that misses every token ends this gesture without changing any state.
            val startIndex = tokenIndexAt(tokenRects, containerRect, down.position) ?: return@awaitEachGesture
            val startPosition = down.position
            setDragStartIndex(dragStartIndex, startIndex)
            // This snapshot is the base that selectRangeTo combines with the dragged range.
            setDragBaseSelection(dragBaseSelection, readLatestSelectedIndexes(latestSelectedIndexes))
            setDragDeselectMode(
                dragDeselectMode,
                startIndex in readLatestSelectedIndexes(latestSelectedIndexes),
            )
            var selected = false
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // The loop ends when the tracked pointer is gone from the event.
                val change = event.changes.firstOrNull { it.id == down.id }
                    ?: break
                if (!change.pressed) break
                val distance = (change.position - startPosition)
                // Moves inside touch slop are not consumed, so other handlers still get them. For
                // example, with a slop of 8 px, a move of (6, 6) is about 8.49 px away, so
                // dragging begins.
                if (distance.getDistance() > viewConfiguration.touchSlop) {
                    change.consume()
                    // Between tokens the selection stays the same, but auto-scroll is still
                    // updated.
                    tokenIndexAt(tokenRects, containerRect, change.position)
                        ?.let { targetIndex ->
                            selectRangeTo(
                                dragStartIndex = dragStartIndex,
                                dragDeselectMode = dragDeselectMode,
                                dragBaseSelection = dragBaseSelection,
                                selectedIndexes = selectedIndexes,
                                targetIndex = targetIndex,
                            )
                            selected = true
                        }
                    updateEdgeAutoScroll(
                        edgeAutoScrollSizePx = edgeAutoScrollSizePx,
                        edgeScrollDelta = edgeScrollDelta,
                        positionY = change.position.y,
                        height = size.height,
                    )
                }
            }
            // This reset runs on every exit from the loop, so the next gesture starts with a zero
            // scroll delta and no start token, base selection or deselect mode.
            setEdgeScrollDelta(edgeScrollDelta, 0f)
            setDragStartIndex(dragStartIndex, null)
            setDragBaseSelection(dragBaseSelection, emptySet())
            setDragDeselectMode(dragDeselectMode, false)
        }
    }
}
