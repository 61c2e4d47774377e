/*
 * Room row for the tags table; the unique index lets one name exist only once per type.
 */
package com.drataza.shinpdfreader.data.tag

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "tags", indices = [Index(value = ["name", "type"], unique = true)])
data class TagEntity(
    @PrimaryKey val id: String,
    val name: String,
    val color: String?,
    val createdAt: Long,
    val type: String
)
