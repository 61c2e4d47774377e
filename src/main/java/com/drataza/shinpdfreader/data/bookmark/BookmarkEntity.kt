/*
 * Defines the Room row for a bookmark, keyed by a string id, with documentId indexed for
 * per-document queries.
 */
package com.drataza.shinpdfreader.data.bookmark

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "bookmarks",
    indices = [Index("documentId")]
)
data class BookmarkEntity(
    @PrimaryKey val id: String,
    val documentId: String,
    val pageIndex: Int,
    val note: String?,
    val createdAt: Long
)
