/*
 * Records freehand strokes from drag gestures into two shared Compose states: the in-progress
 * stroke grows by one point per drag event, and on drag end it is moved into the list of finished
 * strokes.
 */
package com.drataza.shinpdfreader.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class HandwritingStrokeHandler(
    private val currentStroke: MutableState<List<Offset>>,
    private val strokes: MutableState<List<List<Offset>>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A cancelled drag clears the in-progress stroke without saving it.
        detectDragGestures(
            onDragStart = { offset -> currentStroke.value = listOf(offset) },
            onDrag = { change, _ ->
                currentStroke.value = currentStroke.value + change.position
            },
            onDragEnd = {
                // Single-point strokes are discarded.
                if (currentStroke.value.size >= 2) {
                    // A new list is assigned instead of changing the old one, so the state holds a
                    // new value and observers are notified.
                    strokes.value = strokes.value + listOf(currentStroke.value)
                }
                currentStroke.value = emptyList()
            },
            onDragCancel = { currentStroke.value = emptyList() },
        )
    }
}
