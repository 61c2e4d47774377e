/*
 * Room table row storing recognized text for one page of a document, with creation and update
 * times.
 */
package com.drataza.shinpdfreader.data.ocr

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "page_ocr")
data class PageOcrEntity(
    @PrimaryKey val id: String,
    val documentId: String,
    val pageIndex: Int,
    val fullText: String,
    val createdAt: Long,
    val updatedAt: Long
)
