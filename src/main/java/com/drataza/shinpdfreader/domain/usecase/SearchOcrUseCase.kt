/*
 * Searches OCR text by returning OcrRepository's result Flow for the query unchanged, so empty or
 * blank queries reach the repository as given.
 */
package com.drataza.shinpdfreader.domain.usecase

import com.drataza.shinpdfreader.domain.model.OcrSearchResult
import com.drataza.shinpdfreader.domain.repository.OcrRepository
import kotlinx.coroutines.flow.Flow

class SearchOcrUseCase(
    private val repository: OcrRepository,
) {
    operator fun invoke(query: String): Flow<List<OcrSearchResult>> {
        return repository.searchOcr(query)
    }
}
