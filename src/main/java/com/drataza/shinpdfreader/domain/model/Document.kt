/*
 * Describes one imported document with its reading position, OCR state, favourite flag, group and
 * tags.
 */
package com.drataza.shinpdfreader.domain.model

/**
 * Only the last five fields have defaults, so callers may omit them; ocrStatus is a plain String,
 * not restricted here.
 */
data class Document(
    val id: String,
    val title: String,
    val uri: String,
    val pageCount: Int,
    val lastReadPage: Int,
    val importedAt: Long,
    val lastOpenedAt: Long?,
    val thumbnailPath: String?,
    val ocrStatus: String,
    val ocrProgress: Int = 0,
    val isFavorite: Boolean = false,
    val groupId: String? = null,
    val group: Tag? = null,
    val tags: List<Tag> = emptyList()
)
