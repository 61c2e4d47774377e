/*
 * Creates a tag through TagRepository and returns the Tag the repository gives back.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Tag
import com.drataza.shinpdfreader.domain.model.TagType
import com.drataza.shinpdfreader.domain.repository.TagRepository

class CreateTagUseCase(private val repository: TagRepository) {
    /**
     * Leaving out type makes an ordinary tag; pass TagType.GROUP to create a group.
     */
    suspend operator fun invoke(name: String, type: String = TagType.TAG): Tag {
        return repository.createTag(name, type)
    }
}
