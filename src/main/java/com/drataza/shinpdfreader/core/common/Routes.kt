/*
 * Holds the navigation route strings: templates with {documentId} and {pageIndex} placeholders for
 * registering destinations, plus builders that fill them in. In the reader template, pageIndex is
 * a query argument, so the builder may omit it.
 */
package com.drataza.shinpdfreader.core.common

/**
 * 全局导航路由常量和构建器。
 */
object Routes {
    /** 首页 */
    const val HOME = "home"

    /** 阅读页路由模板 */
    const val READER = "reader/{documentId}?pageIndex={pageIndex}"

    /** 编辑页路由模板 */
    const val EDITOR = "editor/{documentId}"

    /** 文字扫描页 */
    const val SCAN = "scan"

    /** 设置页 */
    const val SETTINGS = "settings"

    /** 路由参数键名 */
    const val DOCUMENT_ID = "documentId"
    const val PAGE_INDEX = "pageIndex"

    /** 构建阅读页路由 */
    fun reader(documentId: String, pageIndex: Int? = null): String {
        // Examples: reader("a", 3) gives "reader/a?pageIndex=3", and reader("a") gives "reader/a",
        // leaving pageIndex to the destination's declared default.
        return if (pageIndex != null) {
            "reader/$documentId?pageIndex=$pageIndex"
        } else {
            "reader/$documentId"
        }
    }

    /** 构建编辑页路由 */
    fun editor(documentId: String): String = "editor/$documentId"
}
