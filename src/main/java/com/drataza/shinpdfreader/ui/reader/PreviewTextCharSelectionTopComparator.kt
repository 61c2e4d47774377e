/*
 * Orders selection rectangles by ascending top edge alone, treating rectangles with equal tops as
 * equal.
 */
package com.drataza.shinpdfreader.ui.reader

private class PreviewTextCharSelectionTopComparator : Comparator<SelectionRect> {
    override fun compare(a: SelectionRect, b: SelectionRect): Int {
        return compareValues(a.top, b.top)
    }
}
