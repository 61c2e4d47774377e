/*
 * Named label with an optional color string; its type defaults to an ordinary tag.
 */
package com.drataza.shinpdfreader.domain.model

data class Tag(
    val id: String,
    val name: String,
    val color: String?,
    val createdAt: Long,
    val type: String = TagType.TAG
)
