/*
 * Starts, restarts and cancels background OCR for a document through WorkManager unique work,
 * naming each job with BatchOcrWorker.workName(documentId) so each document has one job name. The
 * application context avoids holding an Activity.
 */
package com.drataza.shinpdfreader.core.ocr

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

class BatchOcrScheduler(context: Context) {
    private val workManager = WorkManager.getInstance(context.applicationContext)

    fun enqueue(documentId: String) {
        // KEEP leaves any pending or running job for this document untouched, so repeated calls
        // add no duplicate work.
        workManager.enqueueUniqueWork(
            BatchOcrWorker.workName(documentId),
            ExistingWorkPolicy.KEEP,
            BatchOcrWorker.request(documentId)
        )
    }

    fun restart(documentId: String) {
        // REPLACE cancels the existing job for this document and enqueues a fresh request.
        workManager.enqueueUniqueWork(
            BatchOcrWorker.workName(documentId),
            ExistingWorkPolicy.REPLACE,
            BatchOcrWorker.request(documentId)
        )
    }

    fun cancel(documentId: String) {
        workManager.cancelUniqueWork(BatchOcrWorker.workName(documentId))
    }
}
