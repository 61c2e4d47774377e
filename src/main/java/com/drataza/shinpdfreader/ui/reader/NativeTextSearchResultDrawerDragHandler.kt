/*
 * Sums vertical drag movement into shared state and, once the drag ends, sets the expanded flag
 * from that total. Both the end and cancel callbacks reset the sum to zero, so each gesture starts
 * from nothing.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class NativeTextSearchResultDrawerDragHandler(
    private val dragDelta: MutableState<Float>,
    private val expanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onVerticalDrag = { change, dragAmount ->
                dragDelta.value += dragAmount
                change.consume()
            },
            onDragEnd = {
                when {
                    // Upward drags give negative deltas: a total of -30 expands, +30 collapses,
                    // and anything from -24 to 24 keeps the current state.
                    dragDelta.value < -24f -> expanded.value = true
                    dragDelta.value > 24f -> expanded.value = false
                }
                dragDelta.value = 0f
            },
            onDragCancel = {
                dragDelta.value = 0f
            }
        )
    }
}
