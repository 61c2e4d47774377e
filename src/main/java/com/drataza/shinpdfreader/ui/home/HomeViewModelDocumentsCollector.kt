/*
 * Replaces the UI state's document list wholesale with each newly collected list.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document
import kotlinx.coroutines.flow.update

internal fun HomeViewModel.collectDocuments(documents: List<Document>) {
    _uiState.update { state -> state.copy(documents = documents) }
}
