/*
 * Defines the app's selectable languages, each with a stored key, a label in its own script and an
 * optional locale tag, and applies one to a Context. fromStorageValue maps a saved key back to an
 * entry, and withAppLanguage sets the JVM default locale and returns a context configured for that
 * locale.
 */
package com.drataza.shinpdfreader.core.i18n

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList

import java.util.Locale

enum class AppLanguage(
    val storageValue: String,
    val displayName: String,
    val localeTag: String?
) {
    SYSTEM("system", "跟随系统", null),
    ZH_HANS("zh-Hans", "简体中文", "zh-CN"),
    ZH_HANT("zh-Hant", "繁體中文", "zh-TW"),
    ENGLISH("en", "English", "en"),
    JAPANESE("ja", "日本語", "ja"),
    KOREAN("ko", "한국어", "ko");

    fun toLocale(): Locale? = localeTag?.let(Locale::forLanguageTag)

    companion object {
        fun fromStorageValue(value: String?): AppLanguage {
            // A null, unknown or outdated stored value falls back to SYSTEM rather than failing.
            return entries.firstOrNull { it.storageValue == value } ?: SYSTEM
        }
    }
}

fun Context.withAppLanguage(language: AppLanguage): Context {
    // SYSTEM has no tag, so the context is returned unchanged and the device locale applies, to
    // the JVM default as well.
    val locale = language.toLocale()
        ?: return this.also { Locale.setDefault(Resources.getSystem().configuration.locales[0]) }
    Locale.setDefault(locale)
    // Copying the current configuration keeps every other setting intact, so only the locale list
    // changes, e.g. ZH_HANT yields a list holding just zh-TW.
    val configuration = Configuration(resources.configuration)
    configuration.setLocales(LocaleList(locale))
    return createConfigurationContext(configuration)
}
