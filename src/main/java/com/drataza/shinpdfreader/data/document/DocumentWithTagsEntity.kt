package com.drataza.shinpdfreader.data.document

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import com.drataza.shinpdfreader.data.tag.DocumentTagCrossRef
import com.drataza.shinpdfreader.data.tag.TagEntity

/**
 * A document with its group (through groupId) and its tags (through document_tag_cross_ref).
 */
data class DocumentWithTagsEntity(
    @Embedded val document: DocumentEntity,
    @Relation(parentColumn = "groupId", entityColumn = "id")
    val group: TagEntity?,
    @Relation(
        parentColumn = "id",
        entityColumn = "id",
        associateBy = Junction(
            value = DocumentTagCrossRef::class,
            parentColumn = "documentId",
            entityColumn = "tagId"
        )
    )
    val tags: List<TagEntity>
)
