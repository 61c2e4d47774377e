/*
 * Turns drag gestures on a draft anchor into editor callbacks: the drag start reports the stored
 * selection, and each move consumes the pointer change and forwards its delta scaled to the
 * preview size.
 */
package com.drataza.shinpdfreader.ui.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class DraftAnchorDragHandler(
    private val onDraftDragStart: (PdfDraftSelection) -> Unit,
    private val selection: PdfDraftSelection,
    private val onDraftDragBy: (Float, Float) -> Unit,
    private val previewSize: IntSize,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // For example, a 50-pixel move right on a 500-pixel-wide preview passes 0.1 as the
        // horizontal delta.
        detectDragGestures(
            onDragStart = { onDraftDragStart(selection) },
            onDrag = { change, dragAmount ->
                change.consume()
                // Drag deltas are reported as fractions of the preview size.
                onDraftDragBy(
                    dragAmount.x / previewSize.width,
                    dragAmount.y / previewSize.height,
                )
            },
        )
    }
}
