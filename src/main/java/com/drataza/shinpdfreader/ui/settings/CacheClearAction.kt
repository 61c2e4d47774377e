/*
 * Names the four cache categories; the state holds at most one pending clear.
 */
package com.drataza.shinpdfreader.ui.settings

enum class CacheClearAction {
    THUMBNAILS,
    SCAN_IMAGES,
    EXPORT_TEMP,
    ORPHANS
}
