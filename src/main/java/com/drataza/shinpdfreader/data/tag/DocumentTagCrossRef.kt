package com.drataza.shinpdfreader.data.tag

import androidx.room.Entity
import androidx.room.Index

/**
 * Links a document to a tag; the pair is the key, so a tag is attached to a document once.
 */
@Entity(
    tableName = "document_tag_cross_ref",
    primaryKeys = ["documentId", "tagId"],
    indices = [Index("tagId")]
)
/**
 * tagId has its own index because the key's leading column, documentId, cannot serve lookups by
 * tag alone.
 */
data class DocumentTagCrossRef(
    val documentId: String,
    val tagId: String
)
