/*
 * Public enum listing six editor modes, PAGES, ANNOTATION, TEXT, IMAGE, WATERMARK and FORM.
 */
package com.drataza.shinpdfreader.ui.editor

enum class PdfEditorMode { PAGES, ANNOTATION, TEXT, IMAGE, WATERMARK, FORM }
