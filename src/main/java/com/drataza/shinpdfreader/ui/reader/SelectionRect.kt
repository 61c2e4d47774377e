/*
 * Holds a rectangle as its top-left corner, width and height.
 */
package com.drataza.shinpdfreader.ui.reader

internal data class SelectionRect(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
