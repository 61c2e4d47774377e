/*
 * Emits one text button for each listed PdfImageQuality, and each button passes its quality to
 * onChoose. The buttons go into whatever layout scope the caller provides.
 */
package com.drataza.shinpdfreader.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.pdf.PdfImageQuality

/** One button for each image quality a PDF made from images can take. */
@Composable
internal fun PdfQualityChoices(onChoose: (PdfImageQuality) -> Unit) {
    // The buttons appear in list order, and a quality left out of this list gets no button.
    listOf(
        PdfImageQuality.ORIGINAL to R.string.pdf_quality_original,
        PdfImageQuality.BALANCED to R.string.pdf_quality_balanced,
        PdfImageQuality.SMALL_FILE to R.string.pdf_quality_small_file
    ).forEach { (quality, label) ->
        TextButton(onClick = { onChoose(quality) }) { Text(stringResource(label)) }
    }
}
