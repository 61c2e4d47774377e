package com.drataza.shinpdfreader.data.bookmark

import com.drataza.shinpdfreader.domain.model.Bookmark

/**
 * Field-for-field copy; nothing is defaulted or validated.
 */
fun BookmarkEntity.toDomain(): Bookmark =
    Bookmark(
        id = id,
        documentId = documentId,
        pageIndex = pageIndex,
        note = note,
        createdAt = createdAt
    )

fun Bookmark.toEntity(): BookmarkEntity =
    BookmarkEntity(
        id = id,
        documentId = documentId,
        pageIndex = pageIndex,
        note = note,
        createdAt = createdAt
    )
