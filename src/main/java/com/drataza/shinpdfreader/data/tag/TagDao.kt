/*
 * Room DAO for tags and the document-tag link table. It observes all tags, looks tags up by id or
 * by name and type, and adds or removes links. Both inserts ignore conflicts, so adding something
 * that already exists is a no-op.
 */
package com.drataza.shinpdfreader.data.tag

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TagDao {
    /**
     * COLLATE NOCASE sorts names without regard to letter case.
     */
    @Query("SELECT * FROM tags ORDER BY name COLLATE NOCASE ASC")
    fun observeTags(): Flow<List<TagEntity>>

    @Query("SELECT * FROM tags WHERE name = :name AND type = :type LIMIT 1")
    suspend fun getTagByNameAndType(name: String, type: String): TagEntity?

    @Query("SELECT * FROM tags WHERE id = :id")
    suspend fun getTag(id: String): TagEntity?

    /**
     * A tag whose id, or whose name and type, is already stored is left as it is.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTag(tag: TagEntity)

    /**
     * The (documentId, tagId) key makes linking the same tag twice a no-op.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDocumentTagCrossRef(crossRef: DocumentTagCrossRef)

    /**
     * Removes only this one link; the tag row itself stays.
     */
    @Query("DELETE FROM document_tag_cross_ref WHERE documentId = :documentId AND tagId = :tagId")
    suspend fun deleteDocumentTagCrossRef(documentId: String, tagId: String)
}
