/*
 * Room row for one recognized text block on a PDF page, with its box edges as floats; the indexes
 * cover lookups by document alone or by document and page.
 */
package com.drataza.shinpdfreader.data.ocr

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "ocr_blocks",
    indices = [
        Index(value = ["documentId", "pageIndex"]),
        Index(value = ["documentId"])
    ]
)
data class OcrBlockEntity(
    @PrimaryKey val id: String,
    val documentId: String,
    val pageIndex: Int,
    val text: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
