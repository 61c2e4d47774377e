/*
 * Holds one immutable snapshot of the home screen's documents, filters, busy flags and pending
 * requests. Every default describes an idle screen with no documents, no filter and nothing
 * pending.
 */
package com.drataza.shinpdfreader.ui.home

import android.content.Intent
import android.net.Uri
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.model.DocumentSearchResult
import com.drataza.shinpdfreader.domain.model.Tag

/**
 * Each nullable Document field holds the document for one operation: deletion, rename, details,
 * tag management, full OCR or searchable-PDF creation. Null means there is none. Both percent
 * fields start at 0 while their progress texts are null, and as a data class it is changed through
 * copy() rather than mutation.
 */
data class HomeUiState(
    val documents: List<Document> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<DocumentSearchResult> = emptyList(),
    val favoriteOnly: Boolean = false,
    val selectedTagId: String? = null,
    val selectedGroupId: String? = null,
    val isSearching: Boolean = false,
    val isImporting: Boolean = false,
    val isCreatingPdf: Boolean = false,
    val isExporting: Boolean = false,
    val pendingTextExport: TextExportRequest? = null,
    val pendingPackageExport: PackageExportRequest? = null,
    val packageProgressText: HomeText? = null,
    val packageProgressPercent: Int = 0,
    val webDavProgressText: HomeText? = null,
    val webDavProgressPercent: Int = 0,
    val shareIntent: Intent? = null,
    val errorMessage: HomeText? = null,
    val duplicateDocument: Document? = null,
    val documentPendingDeletion: Document? = null,
    val documentPendingRename: Document? = null,
    val documentPendingDetails: Document? = null,
    val documentPendingTagManagement: Document? = null,
    val selectedDocumentIds: Set<String> = emptySet(),
    val isSelectionMode: Boolean = false,
    val showBatchTagManagement: Boolean = false,
    val pendingImagePdfUris: List<Uri> = emptyList(),
    val documentPendingFullOcr: Document? = null,
    val documentPendingSearchablePdf: Document? = null
)
