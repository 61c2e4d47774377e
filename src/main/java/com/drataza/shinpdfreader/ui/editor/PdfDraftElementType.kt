/*
 * Public enum of four element types, used as the type field of PdfDraftSelection.
 */
package com.drataza.shinpdfreader.ui.editor

enum class PdfDraftElementType { TEXT_OVERLAY, WATERMARK, IMAGE_OVERLAY, ANNOTATION }
