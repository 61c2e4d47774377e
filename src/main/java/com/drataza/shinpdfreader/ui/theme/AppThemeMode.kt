/*
 * Theme modes with labels; next() cycles SYSTEM, LIGHT, DARK, back to SYSTEM.
 */
package com.drataza.shinpdfreader.ui.theme

enum class AppThemeMode(val label: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色");

    fun next(): AppThemeMode =
        entries[(ordinal + 1) % entries.size]
}
