/*
 * Implements TagRepository over TagDao, running DAO work on the IO dispatcher. createTag finds or
 * inserts a tag by trimmed name and normalized type; document links are added or removed as
 * cross-ref rows.
 */
package com.drataza.shinpdfreader.data.tag

import com.drataza.shinpdfreader.domain.model.Tag
import com.drataza.shinpdfreader.domain.repository.TagRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class TagRepositoryImpl(
    private val tagDao: TagDao
) : TagRepository {

    /**
     * Each emission re-maps the whole list; flowOn runs the DAO query and mapping upstream on IO,
     * not on the collector's thread.
     */
    override fun observeTags(): Flow<List<Tag>> =
        tagDao.observeTags()
            .map { list -> list.map { it.toDomain() } }
            .flowOn(Dispatchers.IO)

    override suspend fun createTag(name: String, type: String): Tag =
        withContext(Dispatchers.IO) {
            val safeName = name.trim()
            // Any type other than exactly "GROUP" becomes "TAG", so "group" maps to "TAG" because
            // the check is case sensitive.
            val safeType = if (type == "GROUP") "GROUP" else "TAG"

            // Looking up first makes a repeated call with the same name and type return the
            // existing tag instead of inserting another.
            val existing = tagDao.getTagByNameAndType(safeName, safeType)
            if (existing != null) return@withContext existing.toDomain()

            val entity = TagEntity(
                id = UUID.randomUUID().toString(),
                name = safeName,
                color = null,
                createdAt = System.currentTimeMillis(),
                type = safeType
            )

            tagDao.insertTag(entity)
            // Prefer the stored row, falling back to the entity just built
            tagDao.getTagByNameAndType(safeName, safeType)?.toDomain() ?: entity.toDomain()
        }

    override suspend fun addTagToDocument(documentId: String, tagId: String): Unit =
        withContext(Dispatchers.IO) {
            tagDao.insertDocumentTagCrossRef(
                DocumentTagCrossRef(
                    documentId = documentId,
                    tagId = tagId
                )
            )
        }

    override suspend fun removeTagFromDocument(documentId: String, tagId: String): Unit =
        withContext(Dispatchers.IO) {
            tagDao.deleteDocumentTagCrossRef(documentId, tagId)
        }
}
