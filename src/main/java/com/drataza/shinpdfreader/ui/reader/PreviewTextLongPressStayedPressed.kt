package com.drataza.shinpdfreader.ui.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/** Returns false once the pointer is lifted, lost or moved beyond touch slop; otherwise keeps waiting. */
internal suspend fun AwaitPointerEventScope.awaitStayedPressed(
    startPosition: Offset,
    down: PointerInputChange
): Boolean {
    do {
        val event = awaitPointerEvent(PointerEventPass.Final)
        // Tracks the original pointer by id; if it vanishes from the event, treat as lost.
        val current = event.changes.firstOrNull { it.id == down.id } ?: return false
        if (!current.pressed) return false
        // Movement beyond touch slop from the start position cancels, so a drag never counts as a
        // long press.
        if ((current.position - startPosition).getDistance() > viewConfiguration.touchSlop) return false
    } while (true)
}
