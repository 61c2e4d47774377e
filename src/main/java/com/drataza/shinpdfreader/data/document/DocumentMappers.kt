/*
 * Converts between Room rows and the domain Document, field by field in both directions. The
 * with-tags mapping starts from the bare row and adds the group and tags with copy.
 */
package com.drataza.shinpdfreader.data.document

import com.drataza.shinpdfreader.data.tag.toDomain
import com.drataza.shinpdfreader.domain.model.Document

/**
 * group stays null when groupId is null or names no stored tag; tags is empty when the document
 * has no links.
 */
fun DocumentWithTagsEntity.toDomain() = document.toDomain().copy(
    group = group?.toDomain(),
    tags = tags.map { it.toDomain() }
)

/**
 * group and tags are not set here; only the with-tags mapping fills them.
 */
fun DocumentEntity.toDomain() = Document(
    id = id,
    title = title,
    uri = uri,
    pageCount = pageCount,
    lastReadPage = lastReadPage,
    importedAt = importedAt,
    lastOpenedAt = lastOpenedAt,
    thumbnailPath = thumbnailPath,
    ocrStatus = ocrStatus,
    ocrProgress = ocrProgress,
    isFavorite = isFavorite,
    groupId = groupId
)

/**
 * group and tags are dropped here: the row stores only groupId, and tag links live in their own
 * table.
 */
fun Document.toEntity() = DocumentEntity(
    id = id,
    title = title,
    uri = uri,
    pageCount = pageCount,
    lastReadPage = lastReadPage,
    importedAt = importedAt,
    lastOpenedAt = lastOpenedAt,
    thumbnailPath = thumbnailPath,
    ocrStatus = ocrStatus,
    ocrProgress = ocrProgress,
    isFavorite = isFavorite,
    groupId = groupId
)
