/*
 * Holds display text either as a string resource with format arguments or as literal text.
 */
package com.drataza.shinpdfreader.ui.settings

import androidx.annotation.StringRes

sealed interface SettingsText {
    data class Resource(
        @StringRes val resId: Int,
        val args: List<Any?> = emptyList()
    ) : SettingsText

    data class Raw(val text: String) : SettingsText
}
