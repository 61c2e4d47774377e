/*
 * Stores one page's OCR result by passing the PageOcr unchanged to OcrRepository from a suspend
 * call.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.PageOcr
import com.drataza.shinpdfreader.domain.repository.OcrRepository

class SavePageOcrUseCase(
    private val repository: OcrRepository,
) {
    suspend operator fun invoke(pageOcr: PageOcr) {
        repository.savePageOcr(pageOcr)
    }
}
