/*
 * Stores each new tag list and rechecks both selections against it inside one state update.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Tag
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.collectTags(tags: List<Tag>) {
    _uiState.update { state ->
        // Clear selections that no longer match any tag in the new list
        val selectedTagId = state.selectedTagId.takeIf { id ->
            id == null || tags.any { tag -> tag.id == id }
        }
        // A group selection also needs the matching tag to have type "GROUP"; for example, a group
        // id that now belongs to a plain tag is cleared.
        val selectedGroupId = state.selectedGroupId.takeIf { id ->
            id == null || tags.any { tag -> tag.id == id && tag.type == "GROUP" }
        }
        state.copy(
            tags = tags,
            selectedTagId = selectedTagId,
            selectedGroupId = selectedGroupId
        )
    }
}
