package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.AddTagToDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateGroupUseCase
import com.drataza.shinpdfreader.domain.usecase.CreateTagUseCase
import com.drataza.shinpdfreader.domain.usecase.GetDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.GetGroupsUseCase
import com.drataza.shinpdfreader.domain.usecase.GetTagsUseCase
import com.drataza.shinpdfreader.domain.usecase.ImportDocumentsUseCase
import com.drataza.shinpdfreader.domain.usecase.ObserveAppSettingsUseCase
import com.drataza.shinpdfreader.domain.usecase.RenameDocumentUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentFavoriteUseCase
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel @Inject constructor(
    private val getDocumentsUseCase: GetDocumentsUseCase,
    private val observeAppSettingsUseCase: ObserveAppSettingsUseCase,
    private val importDocumentsUseCase: ImportDocumentsUseCase,
    private val renameDocumentUseCase: RenameDocumentUseCase,
    private val updateDocumentFavoriteUseCase: UpdateDocumentFavoriteUseCase,
    private val getTagsUseCase: GetTagsUseCase,
    private val createTagUseCase: CreateTagUseCase,
    private val addTagToDocumentUseCase: AddTagToDocumentUseCase,
    private val getGroupsUseCase: GetGroupsUseCase,
    private val createGroupUseCase: CreateGroupUseCase,
) : ViewModel() {

    fun confirmRename(title: String) {
        // The target is read before launching, so later changes to the pending document do not
        // redirect this rename.
        val document = _uiState.value.documentPendingRename ?: return
        // Titles are stored trimmed; whitespace-only input is rejected here and never reaches the
        // use case.
        val nextTitle = title.trim()
        if (nextTitle.isBlank()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_name_empty)) }
            return
        }

        viewModelScope.launch {
            // Cancellation is not reported as a rename failure, so leaving the screen mid-rename
            // shows no error.
            runCatching {
                renameDocumentUseCase(document.id, nextTitle)
            }.onSuccess {
                // The pending document is cleared only on success, so after a failure it stays set
                // and the rename can be retried.
                _uiState.update { it.copy(documentPendingRename = null) }
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_rename_failed)) }
                }
            }
        }
    }

    fun toggleFavorite(document: Document) {
        viewModelScope.launch {
            runCatching {
                // The new value is the inverse of the passed snapshot, so a stale Document flips
                // from its own old value, not the stored one.
                updateDocumentFavoriteUseCase(document.id, !document.isFavorite)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_update_favorite_failed)) }
                }
            }
        }
    }

    fun toggleFavoriteFilter() {
        _uiState.update { it.copy(favoriteOnly = !it.favoriteOnly) }
    }

    fun selectTagFilter(tagId: String?) {
        _uiState.update { it.copy(selectedTagId = tagId) }
    }

    fun selectGroupFilter(groupId: String?) {
        _uiState.update { it.copy(selectedGroupId = groupId) }
    }

    fun requestTagManagement(document: Document) {
        _uiState.update { it.copy(tagManagementDocument = document) }
    }

    fun cancelTagManagement() {
        _uiState.update { it.copy(tagManagementDocument = null) }
    }

    fun createAndAttachTag(name: String) {
        // With no document under tag management, the call does nothing and shows no error.
        val document = currentManagedDocument() ?: return
        val tagName = name.trim()
        if (tagName.isBlank()) {
            _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_tag_name_empty)) }
            return
        }

        viewModelScope.launch {
            runCatching {
                // The tag is created before it is attached; if attaching fails, the created tag is
                // not removed, and the single error message covers both steps.
                val tag = createTagUseCase(tagName, "TAG")
                addTagToDocumentUseCase(document.id, tag.id)
            }.onFailure { throwable ->
                if (throwable !is CancellationException) {
                    _uiState.update { it.copy(errorMessage = homeText(R.string.home_error_create_tag_failed)) }
                }
            }
        }
    }

}
