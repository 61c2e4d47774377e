package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.core.sync.WebDavSyncProgress

/**
 * Forwards each upload progress event into the view model's WebDAV state.
 */
private class WebDavUploadProgressListener(private val model: HomeViewModel) : (WebDavSyncProgress) -> Unit {
    override fun invoke(progress: WebDavSyncProgress) = model.updateWebDavProgress(progress)
}
