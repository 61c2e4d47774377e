/*
 * Handles taps on the page preview: a short tap hides the selection actions and a long press shows
 * them, and both then report the touch point to onPreviewTap.
 */
package com.drataza.shinpdfreader.ui.editor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PreviewTapHandler(
    private val onPreviewTap: (Float, Float) -> Unit,
    private val selectionActionsVisible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                selectionActionsVisible.value = false
                reportTap(it)
            },
            onLongPress = {
                selectionActionsVisible.value = true
                reportTap(it)
            },
        )
    }

    // Reports the tap position as fractions of the pointer input area.
    private fun PointerInputScope.reportTap(offset: Offset) {
        // For example, a tap at x 200 in a 400-pixel-wide area gives 0.5, because the offset and
        // size are both in that area's own pixels.
        onPreviewTap(offset.x / size.width, offset.y / size.height)
    }
}
