/*
 * Enum naming three targets an image pick can apply to: PAGE, OVERLAY or REPLACE_SELECTED.
 */
package com.drataza.shinpdfreader.ui.editor

internal enum class ImagePickTarget {
    PAGE,
    OVERLAY,
    REPLACE_SELECTED
}
