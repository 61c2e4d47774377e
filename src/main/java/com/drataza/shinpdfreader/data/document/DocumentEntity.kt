package com.drataza.shinpdfreader.data.document

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Row in the "documents" table; uri is the PDF's location and groupId points at a GROUP tag.
 */
@Entity(
    tableName = "documents",
    indices = [Index(value = ["uri"])]
)
/**
 * uri is indexed for lookup but is not unique, so a lookup by uri takes one matching row with
 * LIMIT 1.
 */
data class DocumentEntity(
    @PrimaryKey val id: String,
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
    val groupId: String? = null
)
