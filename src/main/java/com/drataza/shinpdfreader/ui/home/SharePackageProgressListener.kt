package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.core.sync.ExportPackageProgress

/**
 * Share progress goes to the same state as export progress.
 */
private class SharePackageProgressListener(
    private val model: HomeViewModel,
) : (ExportPackageProgress) -> Unit {
    override fun invoke(progress: ExportPackageProgress) = model.updatePackageProgress(progress)
}
