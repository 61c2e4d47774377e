package com.drataza.shinpdfreader.ui.reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The page a scrollbar handle at y stands for, over a track of availablePx. */
internal fun pageFromY(y: Float, availablePx: Float, pageCount: Int): Int {
    if (pageCount <= 1 || availablePx <= 0f) return 0
    return ((y / availablePx) * (pageCount - 1)).roundToInt().coerceIn(0, pageCount - 1)
}

/** Scrolls the list to page when the dragged handle reaches a new page, and reports it. */
internal fun moveToPage(
    dragPage: MutableState<Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    page: Int,
    onPageChanged: (Int) -> Unit,
) {
    if (dragPage.value == page) return
    dragPage.value = page
    scope.launch { listState.scrollToItem(page) }
    onPageChanged(page)
}
