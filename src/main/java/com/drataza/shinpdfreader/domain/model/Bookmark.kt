/*
 * Holds one saved page marker of a document, with an optional note.
 */
package com.drataza.shinpdfreader.domain.model

data class Bookmark(
    val id: String,
    val documentId: String,
    val pageIndex: Int,
    val note: String?,
    val createdAt: Long
)
