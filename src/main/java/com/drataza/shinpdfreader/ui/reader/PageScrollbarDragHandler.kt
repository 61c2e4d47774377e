/*
 * Turns a press and drag on the page scrollbar into page jumps. Each pointer y, moved up by half
 * the handle height, goes to pageFromY, and the result goes to moveToPage together with the shared
 * dragPage, listState, scope and onPageChanged. isDragging stays true from the press until the
 * gesture ends.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

internal class PageScrollbarDragHandler(
    private val onPressStart: () -> Unit,
    private val handleHeightPx: Float,
    private val isDragging: MutableState<Boolean>,
    private val availablePx: Float,
    private val pageCount: Int,
    private val onPageChanged: (Int) -> Unit,
    private val scope: CoroutineScope,
    private val dragPage: MutableState<Int>,
    private val listState: LazyListState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass runs before the Main pass, so consuming here claims the press ahead
            // of handlers that listen in Main. requireUnconsumed false still accepts a press that
            // was already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            down.consume()
            isDragging.value = true
            onPressStart()
            // The pointer is kept at the center of the handle.
            moveToPage(
                dragPage = dragPage,
                scope = scope,
                listState = listState,
                page = pageFromY(
                    y = down.position.y - handleHeightPx / 2f,
                    availablePx = availablePx,
                    pageCount = pageCount
                ),
                onPageChanged = onPageChanged
            )
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Only the first pointer is tracked, and other fingers are ignored. The loop
                    // ends when that pointer is missing from an event or has been lifted.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    change.consume()
                    moveToPage(
                        dragPage = dragPage,
                        scope = scope,
                        listState = listState,
                        page = pageFromY(
                            y = change.position.y - handleHeightPx / 2f,
                            availablePx = availablePx,
                            pageCount = pageCount
                        ),
                        onPageChanged = onPageChanged
                    )
                }
            } finally {
                // This sits in finally so that isDragging is also reset when the gesture coroutine
                // is cancelled mid-drag, not only on release.
                isDragging.value = false
            }
        }
    }
}
