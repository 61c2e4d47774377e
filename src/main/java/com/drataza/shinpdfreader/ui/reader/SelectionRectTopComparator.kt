/*
 * Orders selection rectangles by their top coordinate alone, smallest top first.
 */
package com.drataza.shinpdfreader.ui.reader

internal class SelectionRectTopComparator : Comparator<SelectionRect> {
    override fun compare(a: SelectionRect, b: SelectionRect): Int {
        return compareValues(a.top, b.top)
    }
}
