/*
 * Turns a document-loading failure into the read-documents error message; cancellation is ignored,
 * so stopping the collection shows no error.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.onDocumentsLoadError(throwable: Throwable) {
    if (throwable !is CancellationException) {
        _uiState.update { state -> 
            state.copy(errorMessage = homeText(R.string.home_error_read_documents_failed)) 
        }
    }
}
