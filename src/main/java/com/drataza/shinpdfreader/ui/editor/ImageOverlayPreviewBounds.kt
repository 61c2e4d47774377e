/*
 * Data class pairing an integer offset with an integer size from Compose unit types, compared by
 * value.
 */
package com.drataza.shinpdfreader.ui.editor

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal data class ImageOverlayPreviewBounds(
    val offset: IntOffset,
    val size: IntSize
)
