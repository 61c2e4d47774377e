@file:JvmName("HomeViewModelKt")

package com.drataza.shinpdfreader.ui.home

/**
 * Keeps a resource id and arguments so the text is resolved later.
 */
internal fun homeText(resId: Int, vararg args: Any): HomeText = HomeText.Resource(resId, args.toList())

internal fun rawHomeText(text: String): HomeText = HomeText.Raw(text)
