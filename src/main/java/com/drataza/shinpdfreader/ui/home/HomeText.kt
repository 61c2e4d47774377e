package com.drataza.shinpdfreader.ui.home

import androidx.annotation.StringRes

/**
 * Home screen text either as a string resource with format arguments or as literal text.
 */
sealed interface HomeText {
    data class Resource(
        @StringRes val resId: Int,
        val args: List<Any?> = emptyList()
    ) : HomeText

    data class Raw(val text: String) : HomeText
}

/**
 * Keeps a resource id and arguments so the text is resolved later.
 */
internal fun homeText(resId: Int, vararg args: Any): HomeText = HomeText.Resource(resId, args.toList())

internal fun rawHomeText(text: String): HomeText = HomeText.Raw(text)
