/*
 * Storage contract for tags: a live tag list, creation that returns the new Tag, and linking or
 * unlinking tags and documents by id.
 */
package com.drataza.shinpdfreader.domain.repository

import com.drataza.shinpdfreader.domain.model.Tag
import kotlinx.coroutines.flow.Flow

interface TagRepository {
    fun observeTags(): Flow<List<Tag>>
    suspend fun createTag(name: String, type: String): Tag
    suspend fun addTagToDocument(documentId: String, tagId: String)
    suspend fun removeTagFromDocument(documentId: String, tagId: String)
}
