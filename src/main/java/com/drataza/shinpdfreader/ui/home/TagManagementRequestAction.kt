/*
 * Ties one document to the tag-management callback, giving a no-argument action that passes that
 * same document on.
 */
package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.domain.model.Document

internal class TagManagementRequestAction(
    private val onTagManagementRequest: (Document) -> Unit,
    private val document: Document
) : () -> Unit {
    override fun invoke() {
        onTagManagementRequest(document)
    }
}
