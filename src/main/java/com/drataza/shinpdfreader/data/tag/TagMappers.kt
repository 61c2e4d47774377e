/*
 * Copy every field one to one between the Room row and domain Tag, both ways, unchanged.
 */
package com.drataza.shinpdfreader.data.tag

import com.drataza.shinpdfreader.domain.model.Tag

fun TagEntity.toDomain() = Tag(
    id = id,
    name = name,
    color = color,
    createdAt = createdAt,
    type = type
)

fun Tag.toEntity() = TagEntity(
    id = id,
    name = name,
    color = color,
    createdAt = createdAt,
    type = type
)
