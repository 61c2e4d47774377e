/*
 * Turns a tag-loading failure into the read-tags error message; cancellation leaves the state
 * unchanged, so ending collection shows nothing.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.onTagsLoadError(throwable: Throwable) {
    if (throwable !is CancellationException) {
        _uiState.update { state -> 
            state.copy(errorMessage = homeText(R.string.home_error_read_tags_failed)) 
        }
    }
}
