/*
 * Shows a snackbar for a page whose native text cannot be used yet. It shows the loading message
 * while uiState lists pageIndex among nativeTextLoadingPages, and the unavailable message
 * otherwise.
 */
package com.drataza.shinpdfreader.ui.reader

import androidx.compose.material3.SnackbarHostState

internal class PageTextSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val uiState: ReaderUiState,
    private val pageIndex: Int,
    private val textLayerLoadingMessage: String,
    private val nativeTextUnavailableMessage: String
) {
    suspend fun show() {
        val message = if (uiState.nativeTextLoadingPages.contains(pageIndex)) {
            textLayerLoadingMessage
        } else {
            nativeTextUnavailableMessage
        }
        snackbarHostState.showSnackbar(message = message)
    }
}
