/*
 * Runs an endless pointer-event loop that turns two-finger pinches, and one-finger drags while
 * zoomed in, into one callback. The callback takes a zoom factor, pan x and y, and a focus point x
 * and y.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/**
 * zoomScale is read once per call, so the whole loop uses the value passed in at the start.
 */
suspend fun AwaitPointerEventScope.galleryStyleZoomGesture(
    zoomScale: Float,
    onTransformZoom: (Float, Float, Float, Float, Float) -> Unit
) {
    while (true) {
        val event = awaitPointerEvent()
        val pressedChanges = event.changes.filter { it.pressed }
        val isMultiTouch = pressedChanges.size >= 2

        if (isMultiTouch) {
            val zoom = event.calculateZoom()
            val pan = event.calculatePan()
            val centroid = event.calculateCentroid(useCurrent = true)
            // Changes are consumed only when the fingers actually moved, so still touches stay
            // free for other handlers.
            if (zoom != 1f || pan != Offset.Zero) {
                event.changes.forEach { it.consume() }
                onTransformZoom(zoom, pan.x, pan.y, centroid.x, centroid.y)
            }
            continue
        }

        // A single finger only pans while the page is zoomed in.
        if (zoomScale > 1.01f && pressedChanges.size == 1) {
            val change = pressedChanges.first()
            val drag = change.positionChange()
            if (drag != Offset.Zero) {
                change.consume()
                // A zoom of 1f means pan only, with the finger as focus, so a 5px drag right gives
                // (1, 5, 0, x, y).
                onTransformZoom(1f, drag.x, drag.y, change.position.x, change.position.y)
            }
        }
    }
}
