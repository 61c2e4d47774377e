package com.drataza.shinpdfreader.ui.reader

import com.drataza.shinpdfreader.core.common.toUserMessage
import com.drataza.shinpdfreader.domain.model.PageOcr
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal suspend fun ReaderViewModel.saveVisibleOcrText(
    pageOcr: PageOcr,
    normalizedText: String
) {
    val result = try {
        // updatedAt is stamped with the time of this manual correction.
        val updatedOcr = pageOcr.copy(
            fullText = normalizedText,
            updatedAt = System.currentTimeMillis()
        )
        savePageOcrUseCase(updatedOcr)
        Result.success(updatedOcr)
    } catch (e: Throwable) {
        Result.failure(e)
    }

    // The saved copy replaces the shown result only after the use case returns without throwing.
    result.onSuccess { updatedOcr ->
        _uiState.update { current ->
            current.copy(
                visibleOcrResult = updatedOcr,
                errorMessage = "OCR 校对已保存"
            )
        }
    }

    result.exceptionOrNull()?.let { error ->
        if (error is CancellationException) throw error
        _uiState.update { current ->
            current.copy(errorMessage = error.toUserMessage("保存 OCR 校对失败"))
        }
    }
}
