package com.drataza.shinpdfreader.core.sync

/**
 * WebDAV server address and account; configured once all three are filled in.
 */
data class WebDavConfig(
    val serverUrl: String,
    val username: String,
    val password: String
) {
    /**
     * A field of only whitespace also leaves the config unconfigured.
     */
    val isConfigured: Boolean
        get() = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
