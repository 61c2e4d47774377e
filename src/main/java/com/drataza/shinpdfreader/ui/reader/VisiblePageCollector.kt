package com.drataza.shinpdfreader.ui.reader

import kotlinx.coroutines.flow.FlowCollector

internal class VisiblePageCollector(
    private val onVisiblePagesChanged: (List<Int>) -> Unit,
    private val onVisiblePageChanged: (Int) -> Unit
) : FlowCollector<List<Int>> {
    /**
     * Empty lists are dropped, so neither callback fires and the last reported page stays.
     * Otherwise both callbacks get the list, and its first entry counts as the current page.
     */
    override suspend fun emit(value: List<Int>) {
        if (value.isNotEmpty()) {
            onVisiblePagesChanged(value)
            onVisiblePageChanged(value.first())
        }
    }
}
