/*
 * Accent choices with display labels; next() cycles in declaration order, wrapping to BLUE.
 */
package com.drataza.shinpdfreader.ui.theme

enum class AppAccentTheme(val label: String) {
    BLUE("系统蓝"),
    CYAN("扫描青"),
    GREEN("文档绿"),
    PURPLE("靛紫"),
    ORANGE("暖橙");

    fun next(): AppAccentTheme = entries[(ordinal + 1) % entries.size]
}
