/*
 * Persists the chosen AppLanguage in a private SharedPreferences file under one key, writing its
 * storageValue and reading it back through fromStorageValue, so a missing value reads as SYSTEM.
 */
package com.drataza.shinpdfreader.core.i18n

import android.content.Context

class LanguagePreferences(context: Context) {
    private val preferences = context.getSharedPreferences("language_preferences", Context.MODE_PRIVATE)

    var language: AppLanguage
        get() = AppLanguage.fromStorageValue(
            preferences.getString(KEY_LANGUAGE, AppLanguage.SYSTEM.storageValue)
        )
        set(value) {
            // apply() commits to memory at once and writes to disk in the background.
            preferences.edit().putString(KEY_LANGUAGE, value.storageValue).apply()
        }

    private companion object {
        const val KEY_LANGUAGE = "language"
    }
}
