/*
 * Orders selection rectangles by the wrapped comparator and, only when it returns zero, by
 * ascending left edge.
 */
package com.drataza.shinpdfreader.ui.reader

private class PreviewTextCharSelectionThenByLeftComparator(
    private val cmp: Comparator<SelectionRect>
) : Comparator<SelectionRect> {
    override fun compare(a: SelectionRect, b: SelectionRect): Int {
        val primary = cmp.compare(a, b)
        return if (primary != 0) primary else compareValues(a.left, b.left)
    }
}
