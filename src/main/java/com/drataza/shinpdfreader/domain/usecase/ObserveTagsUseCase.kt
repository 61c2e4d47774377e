/*
 * Returns the repository's observeTags Flow unchanged, so callers collect tag lists straight from
 * TagRepository without any mapping or filtering.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.Tag
import com.drataza.shinpdfreader.domain.repository.TagRepository
import kotlinx.coroutines.flow.Flow

class ObserveTagsUseCase(
    private val repository: TagRepository,
) {
    operator fun invoke(): Flow<List<Tag>> = repository.observeTags()
}
