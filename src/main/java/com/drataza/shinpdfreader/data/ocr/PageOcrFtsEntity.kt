package com.drataza.shinpdfreader.data.ocr

import androidx.room.Entity
import androidx.room.Fts4

/**
 * Full-text index over page_ocr.fullText; Room keeps it in step with page_ocr, and its rowid is
 * the page_ocr row's rowid.
 */
@Fts4(contentEntity = PageOcrEntity::class)
@Entity(tableName = "page_ocr_fts")
data class PageOcrFtsEntity(
    val fullText: String
)
