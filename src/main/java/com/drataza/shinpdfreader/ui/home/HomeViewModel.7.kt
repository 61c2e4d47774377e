package com.drataza.shinpdfreader.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.file.ExportService
import com.drataza.shinpdfreader.core.file.TextExportRequest
import com.drataza.shinpdfreader.core.ocr.BatchOcrScheduler
import com.drataza.shinpdfreader.domain.model.Document
import com.drataza.shinpdfreader.domain.usecase.GetDocumentOcrPagesUseCase
import com.drataza.shinpdfreader.domain.usecase.UpdateDocumentOcrStateUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val getDocumentOcrPagesUseCase: GetDocumentOcrPagesUseCase,
    private val updateDocumentOcrStateUseCase: UpdateDocumentOcrStateUseCase,
    private val batchOcrScheduler: BatchOcrScheduler,
    private val exportService: ExportService,
    private val _uiState: MutableStateFlow<HomeUiState>
) : ViewModel() {

    private fun enqueueBatchOcr(document: Document) {
        // Already completed documents are restarted rather than queued again.
        val wasCompleted = document.ocrStatus == "COMPLETED"
        viewModelScope.launch {
            runCatching {
                // The state is set to QUEUED with progress 0 before the scheduler call; if
                // scheduling throws, the row stays QUEUED and only the error message is shown.
                updateDocumentOcrStateUseCase(
                    documentId = document.id,
                    status = "QUEUED",
                    progress = 0
                )
                // wasCompleted is read before the launch, so the choice between restart and
                // enqueue follows the status the caller passed in, not any later state.
                if (wasCompleted) {
                    batchOcrScheduler.restart(document.id)
                } else {
                    batchOcrScheduler.enqueue(document.id)
                }
            }.onSuccess {
                _uiState.update { current ->
                    current.copy(
                        message = if (wasCompleted) {
                            homeText(R.string.home_ocr_restart_completed)
                        } else {
                            homeText(R.string.home_ocr_queued)
                        }
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        message = homeText(R.string.home_error_start_full_ocr_failed)
                    )
                }
            }
        }
    }

    fun cancelBatchOcr(document: Document) {
        // Only QUEUED or PROCESSING documents have a task to cancel; any other status, including
        // null, reports that no OCR task exists and launches nothing.
        if (
            document.ocrStatus != "QUEUED" &&
            document.ocrStatus != "PROCESSING"
        ) {
            _uiState.update { current ->
                current.copy(message = homeText(R.string.home_error_no_ocr_task))
            }
            return
        }

        viewModelScope.launch {
            runCatching {
                // The scheduler is cancelled first, so the CANCELLED state is written only after
                // cancel returns without throwing.
                batchOcrScheduler.cancel(document.id)
                // The current ocrProgress is kept so a cancelled document shows how far it got
                // rather than resetting to 0.
                updateDocumentOcrStateUseCase(
                    documentId = document.id,
                    status = "CANCELLED",
                    progress = document.ocrProgress
                )
            }.onSuccess {
                _uiState.update { current ->
                    current.copy(
                        message = homeText(R.string.home_ocr_cancelled)
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        message = homeText(R.string.home_error_cancel_ocr_failed)
                    )
                }
            }
        }
    }

    fun requestExportDocumentOcr(document: Document) {
        viewModelScope.launch {
            // The message is cleared and the preparing flag set before work starts; both outcomes
            // below clear the flag again.
            _uiState.update { current ->
                current.copy(
                    isPreparingTextExport = true,
                    message = null
                )
            }
            runCatching {
                val pages = getDocumentOcrPagesUseCase(document.id)
                val content = exportService.buildDocumentOcrText(document.title, pages)
                // Each request gets a new id from nextExportRequestId, so two exports of the same
                // document still differ as state values.
                TextExportRequest(
                    requestId = nextExportRequestId(),
                    defaultFileName = exportService.documentOcrFileName(document.title),
                    content = content
                )
            }.onSuccess { request ->
                _uiState.update { current ->
                    current.copy(
                        isPreparingTextExport = false,
                        textExportRequest = request
                    )
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) return@onFailure
                _uiState.update { current ->
                    current.copy(
                        isPreparingTextExport = false,
                        message = homeText(R.string.home_error_export_ocr_full_failed)
                    )
                }
            }
        }
    }

}
