/*
 * Stores the three WebDAV fields as strings in a private SharedPreferences file. read turns any
 * missing key into an empty string, so a store that was never saved yields a config whose
 * isConfigured is false.
 */
package com.drataza.shinpdfreader.core.sync

import android.content.Context

/**
 * Keeps the WebDAV configuration in the app's private preferences.
 */
class WebDavConfigStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): WebDavConfig = WebDavConfig(
        serverUrl = preferences.getString(KEY_SERVER_URL, null).orEmpty(),
        username = preferences.getString(KEY_USERNAME, null).orEmpty(),
        password = preferences.getString(KEY_PASSWORD, null).orEmpty()
    )

    fun save(config: WebDavConfig) {
        // apply writes to disk asynchronously, but a read() right after in the same process
        // already sees the new values from the in-memory copy.
        preferences.edit()
            .putString(KEY_SERVER_URL, config.serverUrl)
            .putString(KEY_USERNAME, config.username)
            .putString(KEY_PASSWORD, config.password)
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "webdav_config"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
    }
}
