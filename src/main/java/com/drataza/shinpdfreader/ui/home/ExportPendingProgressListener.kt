package com.drataza.shinpdfreader.ui.home

import com.drataza.shinpdfreader.core.sync.ExportPackageProgress

/**
 * Forwards export progress into the shared package progress state.
 */
private class ExportPendingProgressListener(
    private val model: HomeViewModel,
) : (ExportPackageProgress) -> Unit {
    override fun invoke(progress: ExportPackageProgress) = model.updatePackageProgress(progress)
}
