/*
 * Saves the user's theme mode and accent colour as enum names in a private shared-preferences
 * file, and reads them back with SYSTEM and BLUE as the defaults.
 */
package com.drataza.shinpdfreader.ui.theme

import android.content.Context

class ThemePreferences(context: Context) {

    private val preferences = context.getSharedPreferences(
        "theme_preferences",
        Context.MODE_PRIVATE
    )

    fun getThemeMode(): AppThemeMode {
        val value = preferences.getString(
            KEY_THEME_MODE,
            "SYSTEM"
        )

        // valueOf throws on a stored name that matches no constant, and runCatching turns that
        // into SYSTEM instead of a crash.
        return runCatching {
            AppThemeMode.valueOf(value ?: "SYSTEM")
        }.getOrDefault(AppThemeMode.SYSTEM)
    }

    fun setThemeMode(themeMode: AppThemeMode) {
        // apply writes to disk in the background, but it updates the in-memory copy at once, so a
        // getThemeMode call right after this returns the new value.
        preferences
            .edit()
            .putString(
                KEY_THEME_MODE,
                themeMode.name
            )
            .apply()
    }

    fun getAccentTheme(): AppAccentTheme {
        val value = preferences.getString(
            KEY_ACCENT_THEME,
            "BLUE"
        )

        return runCatching {
            AppAccentTheme.valueOf(value ?: "BLUE")
        }.getOrDefault(AppAccentTheme.BLUE)
    }

    fun setAccentTheme(accentTheme: AppAccentTheme) {
        preferences
            .edit()
            .putString(
                KEY_ACCENT_THEME,
                accentTheme.name
            )
            .apply()
    }

    private companion object {
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_ACCENT_THEME = "accent_theme"
    }
}
