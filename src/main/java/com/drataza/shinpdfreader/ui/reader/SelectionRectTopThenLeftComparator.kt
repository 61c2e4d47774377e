/*
 * Orders selection rectangles with the supplied comparator first, and falls back to the left
 * coordinate only when that comparator reports a tie.
 */
package com.drataza.shinpdfreader.ui.reader

internal class SelectionRectTopThenLeftComparator(
    private val previousComparator: Comparator<SelectionRect>
) : Comparator<SelectionRect> {
    override fun compare(a: SelectionRect, b: SelectionRect): Int {
        val topCompare = previousComparator.compare(a, b)
        if (topCompare != 0) return topCompare
        return compareValues(a.left, b.left)
    }
}
