/*
 * Compose UI for the PDF editor. It collects PdfEditorViewModel's state and shows the current page
 * preview, with its pending added elements drawn where the saved page will have them. Every
 * button, tap, drag and image pick is routed back to the view model. Element geometry is held in
 * 0..1 page units and converted here to preview pixels, scaled by the flattened page widths below
 * so sizes agree with the saved output. Local state covers only the dialogs, the shared input text
 * and which image pick is pending. A handwriting pad turns strokes into a PNG in the cache and
 * adds it as an image overlay.
 */
package com.drataza.shinpdfreader.ui.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas as ComposeCanvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.paddingFromBaseline
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.drataza.shinpdfreader.R
import com.drataza.shinpdfreader.core.pdf.PdfEditAnnotationType
import com.drataza.shinpdfreader.core.pdf.PdfEditPageSpec
import com.drataza.shinpdfreader.core.pdf.PdfEditTextOverlaySpec
import com.drataza.shinpdfreader.core.pdf.PdfPageAnchor
import com.drataza.shinpdfreader.core.pdf.toPdfText
import java.io.File
import kotlin.math.roundToInt

/** A4 portrait, for pages that have no rendered preview (blank and image pages). */
private const val DEFAULT_PAGE_ASPECT = 210f / 297f

/** Width in pixels of the page PdfEditService flattens: a PDF or image page, and a blank page. */
private const val FLATTENED_PAGE_WIDTH_PX = 2200f
/**
 * Picked in DraftElements by whether the page has a source page or an image; sizes given in
 * flattened pixels therefore come out about 1.8 times larger, relative to the page, on a blank
 * page.
 */
private const val FLATTENED_BLANK_PAGE_WIDTH_PX = 1240f

/**
 * PdfEditService wraps a text box every this many characters and keeps this many lines; it fits
 * this many characters into an edited original text.
 */
private const val TEXT_OVERLAY_LINE_CHARS = 24
private const val MAX_TEXT_OVERLAY_LINES = 5
private const val MAX_INLINE_EDIT_CHARS = 96

/**
 * The PDF editor: page preview with the current page's added elements at their anchors, page
 * navigation, the mode tabs and their actions, and saving as a new PDF that opens in the reader.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun PdfEditorRoute(
    viewModel: PdfEditorViewModel,
    onBack: () -> Unit,
    onOpenReader: (String) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // A single OpenDocument launcher serves all three pick actions, so the action that launched it
    // is remembered here for the result callback.
    var pickTarget by remember { mutableStateOf(ImagePickTarget.OVERLAY) }
    var showBackWarning by remember { mutableStateOf(false) }
    var showHandwriting by remember { mutableStateOf(false) }
    var inputText by remember { mutableStateOf("") }
    // A MutableState object rather than a delegated var, so the preview's tap handler can write it
    // and SelectionActions can read its value.
    val selectionActionsVisible = remember { mutableStateOf(false) }

    // uri is null when the picker is cancelled and is passed on unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        when (pickTarget) {
            ImagePickTarget.PAGE -> viewModel.insertImagePageAfterCurrent(uri)
            ImagePickTarget.OVERLAY -> viewModel.addImageOverlay(uri)
            ImagePickTarget.REPLACE_SELECTED -> viewModel.replaceSelectedImageOverlay(uri)
        }
    }
    // The target is set before launching so the callback reads the right one, and only image MIME
    // types are offered.
    val pickImage = { target: ImagePickTarget -> pickTarget = target; imagePicker.launch(arrayOf("image/*")) }
    // With unsaved edits, back opens the warning dialog instead of leaving; the same lambda serves
    // system back and the top-bar button.
    val leave = { if (uiState.hasPendingEdits) showBackWarning = true else onBack() }
    BackHandler(onBack = leave)

    // When both are set, the error is shown first.
    val notice = uiState.errorMessage ?: uiState.message
    // Keyed on the notice text. showSnackbar suspends until the snackbar is dismissed, so
    // clearMessage runs afterwards. If the notice changes meanwhile, the effect restarts and the
    // old clearMessage is skipped.
    LaunchedEffect(notice) {
        notice ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(notice)
        viewModel.clearMessage()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(uiState.document?.title ?: stringResource(R.string.edit_pdf), maxLines = 1) },
                navigationIcon = { TextButton(onClick = leave) { Text(stringResource(R.string.back)) } },
                actions = {
                    uiState.lastEditedDocumentId?.let { id ->
                        TextButton(onClick = { onOpenReader(id) }) { Text(stringResource(R.string.open)) }
                    }
                    TextButton(onClick = viewModel::saveEditedCopy, enabled = uiState.hasPendingEdits && !uiState.isProcessing) {
                        Text(stringResource(R.string.save))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Shown while a job runs and while the page preview renders.
            if (uiState.isProcessing || uiState.isPreviewLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = viewModel::previousPage) { Text(stringResource(R.string.previous_page)) }
                // currentPage is zero-based and is shown one-based, so index 0 of 12 pages reads
                // as 1 of 12.
                Text(
                    stringResource(R.string.reader_page_position, uiState.currentPage + 1, uiState.pageCount),
                    Modifier.weight(1f)
                )
                TextButton(onClick = viewModel::nextPage) { Text(stringResource(R.string.next_page)) }
            }
            // Placed above the tabs so the page stays in view while actions are chosen.
            EditorPreview(uiState, viewModel, selectionActionsVisible)
            // The tab index is the mode's ordinal, so the tabs follow PdfEditorMode's declaration
            // order.
            TabRow(selectedTabIndex = uiState.selectedMode.ordinal) {
                PdfEditorMode.entries.forEach { mode ->
                    Tab(
                        selected = uiState.selectedMode == mode,
                        onClick = { viewModel.selectMode(mode) },
                        text = { Text(mode.label()) }
                    )
                }
            }
            // Appears only when the state reports a selection; its replace action launches the
            // picker with REPLACE_SELECTED.
            SelectionActions(uiState, viewModel, selectionActionsVisible.value) { pickImage(ImagePickTarget.REPLACE_SELECTED) }
            // Only the selected mode's actions are shown. inputText is shared by the annotation,
            // text and watermark fields, so typed text survives a mode switch.
            FlowRow(Modifier.fillMaxWidth().padding(8.dp)) {
                when (uiState.selectedMode) {
                    PdfEditorMode.PAGES -> {
                        TextButton(onClick = viewModel::deleteCurrentPage) { Text(stringResource(R.string.delete)) }
                        TextButton(onClick = viewModel::duplicateCurrentPage) { Text("复制页面") }
                        TextButton(onClick = viewModel::rotateCurrentPageLeft) { Text("向左旋转") }
                        TextButton(onClick = viewModel::rotateCurrentPageRight) { Text("向右旋转") }
                        TextButton(onClick = viewModel::moveCurrentPageUp) { Text("上移") }
                        TextButton(onClick = viewModel::moveCurrentPageDown) { Text("下移") }
                        TextButton(onClick = viewModel::insertBlankPageAfterCurrent) { Text("插入空白页") }
                        TextButton(onClick = { pickImage(ImagePickTarget.PAGE) }) { Text("插入图片页") }
                    }
                    PdfEditorMode.ANNOTATION -> {
                        TextButton(onClick = { viewModel.addAnnotation(PdfEditAnnotationType.HIGHLIGHT) }) { Text("高亮") }
                        TextButton(onClick = { viewModel.addAnnotation(PdfEditAnnotationType.UNDERLINE) }) { Text("下划线") }
                        TextButton(onClick = { viewModel.addAnnotation(PdfEditAnnotationType.STRIKEOUT) }) { Text("删除线") }
                        // The typed text becomes the note, and the field is cleared after adding.
                        TextInput(inputText, { inputText = it }, "文本注释") { viewModel.addNote(inputText); inputText = "" }
                    }
                    PdfEditorMode.TEXT -> {
                        OutlinedTextField(inputText, { inputText = it }, label = { Text("覆盖文字") }, modifier = Modifier.fillMaxWidth())
                        // eraseBackground false draws the text straight over the page; true puts
                        // the same box on a white rounded background, as TextElement shows.
                        TextButton(onClick = { viewModel.addTextOverlay(inputText, eraseBackground = false); inputText = "" }) { Text("添加文本框") }
                        TextButton(onClick = { viewModel.addTextOverlay(inputText, eraseBackground = true); inputText = "" }) { Text("添加白底文本框") }
                        Text("点按原文区域可修改或删除原文字", style = MaterialTheme.typography.bodySmall)
                    }
                    PdfEditorMode.IMAGE -> {
                        TextButton(onClick = { pickImage(ImagePickTarget.OVERLAY) }) { Text("添加图片") }
                        TextButton(onClick = { pickImage(ImagePickTarget.REPLACE_SELECTED) }) { Text("替换选中图片") }
                        TextButton(onClick = { showHandwriting = true }) { Text("手写") }
                    }
                    PdfEditorMode.WATERMARK ->
                        TextInput(inputText, { inputText = it }, "文字水印") { viewModel.addTextWatermark(inputText); inputText = "" }
                    PdfEditorMode.FORM -> Text("此模式暂无可用操作", Modifier.padding(8.dp))
                }
            }
        }
    }

    // Confirming throws away the unsaved edits and leaves; dismissing keeps the editor open.
    if (showBackWarning) {
        AlertDialog(
            onDismissRequest = { showBackWarning = false },
            title = { Text(stringResource(R.string.edit_pdf)) },
            text = { Text("有 ${uiState.pendingEditCount} 项编辑尚未保存，离开后将丢失。") },
            confirmButton = { TextButton(onClick = { showBackWarning = false; onBack() }) { Text(stringResource(R.string.back)) } },
            dismissButton = { TextButton(onClick = { showBackWarning = false }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // The strokes are written to a PNG under cacheDir/handwriting, and its URI is added the same
    // way a picked image is.
    if (showHandwriting) {
        HandwritingDialog(
            onDismiss = { showHandwriting = false },
            onSave = { strokes, size ->
                showHandwriting = false
                viewModel.addImageOverlay(saveStrokes(File(context.cacheDir, "handwriting"), strokes, size))
            }
        )
    }
}

/**
 * The when is exhaustive, so a new PdfEditorMode does not compile until it gets a label here.
 */
private fun PdfEditorMode.label(): String = when (this) {
    PdfEditorMode.PAGES -> "页面"
    PdfEditorMode.ANNOTATION -> "批注"
    PdfEditorMode.TEXT -> "文字"
    PdfEditorMode.IMAGE -> "图片"
    PdfEditorMode.WATERMARK -> "水印"
    PdfEditorMode.FORM -> "表单"
}

/**
 * Used by the note and watermark inputs; onAdd reads the value through the caller's state.
 */
@Composable
private fun TextInput(value: String, onValueChange: (String) -> Unit, label: String, onAdd: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        OutlinedTextField(value, onValueChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
        TextButton(onClick = onAdd) { Text(stringResource(R.string.add)) }
    }
}

/** Retext or delete the selected added element, or edit or delete the selected original text. */
@Composable
private fun SelectionActions(
    uiState: PdfEditorUiState,
    viewModel: PdfEditorViewModel,
    expanded: Boolean,
    onReplaceImage: () -> Unit,
) {
    // Shown only while a draft element is selected; the text field and Save appear only for drafts
    // that carry text.
    uiState.selectedDraftLabel?.let { label ->
        var text by remember(uiState.selectedDraft) { mutableStateOf(uiState.selectedDraftText.orEmpty()) }
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(stringResource(R.string.selected_item_format, label))
            if (uiState.selectedDraftText != null) {
                OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth())
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                if (uiState.selectedDraftText != null) {
                    TextButton(onClick = { viewModel.updateSelectedDraftText(text) }) { Text(stringResource(R.string.save)) }
                }
                // Replace needs both an image overlay selection and the expanded flag that the tap
                // handler sets.
                if (uiState.selectedDraft?.type == PdfDraftElementType.IMAGE_OVERLAY && expanded) {
                    TextButton(onClick = onReplaceImage) { Text("替换选中图片") }
                }
                TextButton(onClick = viewModel::deleteSelectedDraft) { Text(stringResource(R.string.delete)) }
            }
        }
    }
    // Shown independently of the draft panel, whenever an original text block is selected.
    uiState.selectedNativeTextLabel?.let { label ->
        var text by remember(uiState.selectedNativeText) { mutableStateOf(uiState.selectedNativeTextValue.orEmpty()) }
        Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text(stringResource(R.string.selected_item_format, label))
            OutlinedTextField(text, { text = it }, modifier = Modifier.fillMaxWidth())
            Row {
                TextButton(onClick = { viewModel.updateSelectedNativeText(text) }) { Text(stringResource(R.string.save)) }
                TextButton(onClick = viewModel::deleteSelectedNativeText) { Text(stringResource(R.string.delete)) }
            }
        }
    }
}

/**
 * Draws the page at the bitmap's aspect ratio, or at A4 when there is no bitmap. On top it places
 * the original text outlines in TEXT mode, the draft elements, and a cross at the edit anchor.
 * Taps go to handlePreviewTap.
 */
@Composable
private fun EditorPreview(
    uiState: PdfEditorUiState,
    viewModel: PdfEditorViewModel,
    selectionActionsVisible: MutableState<Boolean>,
) {
    // Nothing is drawn until a current page spec exists.
    val page = uiState.currentPageSpec ?: return
    val bitmap = uiState.previewBitmap
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    // Width over height: a 1240 x 1754 bitmap gives about 0.707.
    val aspect = bitmap?.let { it.width.toFloat() / it.height } ?: DEFAULT_PAGE_ASPECT
    // onSizeChanged feeds previewSize, which every overlay uses to turn 0..1 page units into
    // pixels. The tap handler is keyed only on the view model.
    Box(
        Modifier.fillMaxWidth().padding(8.dp).aspectRatio(aspect)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outline)
            .onSizeChanged { previewSize = it }
            .pointerInput(viewModel, PreviewTapHandler(viewModel::handlePreviewTap, selectionActionsVisible))
    ) {
        bitmap?.let {
            // FillBounds stretches the bitmap to the box, which already has the bitmap's aspect
            // ratio.
            Image(
                it.asImageBitmap(),
                contentDescription = stringResource(R.string.pdf_page_content_description, uiState.currentPage + 1),
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The size is zero before the first layout, and overlays wait for it rather than being
        // placed at zero scale.
        if (previewSize == IntSize.Zero) return@Box
        val density = LocalDensity.current
        // Original text blocks are outlined only in TEXT mode, where tapping them edits them; the
        // selected block gets the selection colour.
        if (uiState.selectedMode == PdfEditorMode.TEXT) {
            uiState.nativeTextBlocks.forEach { block ->
                val selected = uiState.selectedNativeText?.block == block
                // Block edges are 0..1 fractions: a left of 0.1 on a 1000 px wide preview is a 100
                // px offset, and (right - left) * width becomes the width in dp.
                Box(
                    Modifier
                        .offset { IntOffset((block.left * previewSize.width).roundToInt(), (block.top * previewSize.height).roundToInt()) }
                        .size(
                            with(density) { ((block.right - block.left) * previewSize.width).toDp() },
                            with(density) { ((block.bottom - block.top) * previewSize.height).toDp() }
                        )
                        .border(1.dp, if (selected) Color(0xFFD32F2F) else Color(0x661E5AA8))
                )
            }
        }
        // Drawn after the outlines, so draft elements sit on top and are hit before the outlines.
        DraftElements(page, uiState, viewModel, previewSize)
        val anchor = uiState.editAnchor
        // Drawn last, above everything, using the canvas's own size: two 24 px lines, 3 px thick,
        // crossing at editAnchor.
        ComposeCanvas(Modifier.fillMaxSize()) {
            val center = Offset(anchor.x * size.width, anchor.y * size.height)
            drawLine(Color(0xFFD32F2F), center - Offset(12f, 0f), center + Offset(12f, 0f), strokeWidth = 3f)
            drawLine(Color(0xFFD32F2F), center - Offset(0f, 12f), center + Offset(0f, 12f), strokeWidth = 3f)
        }
    }
}

/**
 * The current page's added elements, each selectable and draggable, drawn where, as and in the
 * order PdfEditService draws them on the saved page: centred on their anchors and kept on the
 * page, at its sizes and colours. The service measures in the flattened page's pixels; [px] is
 * one of those in preview pixels.
 */
@Composable
private fun DraftElements(page: PdfEditPageSpec, uiState: PdfEditorUiState, viewModel: PdfEditorViewModel, previewSize: IntSize) {
    // Every selection built below carries this page index.
    val pageIndex = uiState.currentPage
    val context = LocalContext.current
    val density = LocalDensity.current
    val width = previewSize.width.toFloat()
    val height = previewSize.height.toFloat()
    // A page with neither a source page nor an image page is a blank page and is flattened at the
    // smaller width.
    val flattenedWidth = if (page.sourcePageIndex == null && page.imagePageUri == null) FLATTENED_BLANK_PAGE_WIDTH_PX else FLATTENED_PAGE_WIDTH_PX
    // Preview pixels per flattened pixel: a 1100 px preview of a PDF page gives 1100 / 2200 = 0.5,
    // so a 96-pixel minimum becomes 48 preview pixels.
    val px = width / flattenedWidth
    // Converts preview pixels to dp for sizes, and the next lambda converts them to sp for font
    // sizes.
    val dp = { pixels: Float -> with(density) { pixels.toDp() } }
    val sp = { pixels: Float -> with(density) { pixels.toSp() } }
    val textColor = Color(31, 52, 71)

    // Centres the box on the clamped anchor, then clamps it into the preview; a box wider than the
    // preview is pinned to the left edge. Example: anchor x 0.95, width 1000, box 200 gives 950 -
    // 100 = 850, clamped to 800.
    fun centredOn(anchor: PdfPageAnchor, boxWidth: Float, boxHeight: Float): Rect {
        val left = (width * anchor.x.coerceIn(0f, 1f) - boxWidth / 2f).coerceIn(0f, (width - boxWidth).coerceAtLeast(0f))
        val top = (height * anchor.y.coerceIn(0f, 1f) - boxHeight / 2f).coerceIn(0f, (height - boxHeight).coerceAtLeast(0f))
        return Rect(left, top, left + boxWidth, top + boxHeight)
    }

    @Composable
    fun Element(selection: PdfDraftSelection, bounds: Rect, content: @Composable BoxScope.() -> Unit) {
        val selected = uiState.selectedDraft == selection
        Box(
            Modifier
                .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                .size(dp(bounds.width), dp(bounds.height))
                .semantics(mergeDescendants = true) {}
                .border(if (selected) 2.dp else 0.dp, if (selected) Color(0xFFD32F2F) else Color.Transparent)
                .pointerInput(selection, previewSize, DraftAnchorDragHandler(viewModel::startDraftDrag, selection, viewModel::dragSelectedDraftBy, previewSize)),
            content = content
        )
    }

    @Composable
    fun TextElement(selection: PdfDraftSelection, overlay: PdfEditTextOverlaySpec, watermark: Boolean) {
        // Bold and italic flags are OR-ed into one style, so both set gives BOLD_ITALIC.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, (if (overlay.isBold) Typeface.BOLD else 0) or (if (overlay.isItalic) Typeface.ITALIC else 0))
        }
        // Watermarks use a translucent colour; every other text uses the shared text colour.
        val color = if (watermark) Color(120, 130, 145, 155) else textColor
        @Composable
        fun Line(text: String, start: Float, baseline: Float) = Text(
            text,
            Modifier.padding(start = dp(start)).paddingFromBaseline(top = dp(baseline)),
            color = color,
            fontSize = sp(paint.textSize),
            style = TextStyle.Default,
            fontWeight = if (overlay.isBold) FontWeight.Bold else null,
            fontStyle = if (overlay.isItalic) FontStyle.Italic else null,
            softWrap = false,
            maxLines = 1
        )
        // A non-null eraseRegion marks an edited original text; it is a region in 0..1 page units,
        // not an anchor.
        val region = overlay.eraseRegion
        if (region != null) {
            // An edited or deleted original text: its region is covered, and the new text, if
            // any, is fitted on one line inside it.
            val left = region.left.coerceIn(0f, 1f)
            // Right and bottom are clamped to at least left and top, so bounds never has a
            // negative size.
            val top = region.top.coerceIn(0f, 1f)
            val bounds = Rect(width * left, height * top, width * region.right.coerceIn(left, 1f), height * region.bottom.coerceIn(top, 1f))
            // At most MAX_INLINE_EDIT_CHARS characters are kept: a 150-character edit keeps its
            // first 96.
            val text = overlay.text.toPdfText().take(MAX_INLINE_EDIT_CHARS)
            // The font starts at 68% of the region height, kept within 6 to 42 flattened pixels. A
            // 30 px tall region at px 0.5 wants 20.4, which lies inside 3..21.
            val preferred = (bounds.height * 0.68f).coerceIn(6f * px, 42f * px)
            paint.textSize = preferred
            // 12% of the height is left as margin, with at least 4 flattened pixels of width.
            val targetWidth = (bounds.width - bounds.height * 0.12f).coerceAtLeast(4f * px)
            val measured = paint.measureText(text).coerceAtLeast(px)
            // Text that is too wide shrinks in proportion, but not below 5 flattened pixels:
            // preferred 20, target 100 and measured 160 give 12.5.
            paint.textSize = if (measured > targetWidth) (preferred * targetWidth / measured).coerceAtLeast(5f * px) else preferred
            Element(selection, bounds) {
                // The white fill covers the original text, and clipToBounds cuts off text still
                // too wide at the 5-pixel floor.
                Box(Modifier.fillMaxSize().background(Color.White).clipToBounds()) {
                    // Blank new text leaves only the white cover, which is how a deleted original
                    // text appears.
                    if (text.isNotBlank()) {
                        // The start inset is 6% of the height within 1..6 flattened pixels. The
                        // baseline roughly centres the glyphs, then lifts them by 8% of the
                        // height.
                        Line(text, (bounds.height * 0.06f).coerceIn(px, 6f * px), (bounds.height + paint.textSize) / 2f - bounds.height * 0.08f)
                    }
                }
            }
            // Erase-region overlays skip the anchored text box layout below.
            return
        }
        // The text size follows the preview width, not px: 6% for watermarks and 3.4% for text
        // boxes, which is 34 px on a 1000 px preview.
        paint.textSize = width * if (watermark) 0.06f else 0.034f
        // Lines are cut every 24 characters without regard to words, and at most 5 are kept. A
        // 130-character text makes 6 chunks, so its last 10 characters are dropped.
        val lines = overlay.text.toPdfText().chunked(TEXT_OVERLAY_LINE_CHARS).take(MAX_TEXT_OVERLAY_LINES)
        // Empty text draws nothing, so it cannot be selected in the preview.
        if (lines.isEmpty()) return
        // The line pitch is 1.35 times the text size.
        val lineHeight = paint.textSize * 1.35f
        // The box is the widest line plus 4% of the width, by the line count times the pitch plus
        // 3%; centredOn then centres and clamps it.
        val bounds = centredOn(overlay.anchor, lines.maxOf(paint::measureText) + width * 0.04f, lines.size * lineHeight + width * 0.03f)
        Element(selection, bounds) {
            // The white background is drawn before the lines, so they sit on top of it.
            if (overlay.eraseBackground) Box(Modifier.fillMaxSize().background(Color.White, RoundedCornerShape(dp(width * 0.01f))))
            // Lines start 2% of the width in. Each baseline is 2.5% of the width plus one text
            // size down, plus one pitch for each line before it.
            lines.forEachIndexed { line, text ->
                Line(text, width * 0.02f, width * 0.025f + paint.textSize + line * lineHeight)
            }
        }
    }

    // Later groups draw above earlier ones, so a watermark covers a text box at the same spot.
    page.annotations.forEachIndexed { index, annotation ->
        val type = annotation.type
        // Heights are fractions of the page height; the width is 36% of the preview width, within
        // 96..360 flattened pixels.
        val boxHeight = height * when (type) {
            PdfEditAnnotationType.HIGHLIGHT -> 0.034f
            PdfEditAnnotationType.UNDERLINE, PdfEditAnnotationType.STRIKEOUT -> 0.014f
            PdfEditAnnotationType.NOTE -> 0.072f
        }
        // At a 1000 px preview, px is about 0.4545, so 360 px is clamped into 43.6..163.6 and
        // becomes 163.6.
        val bounds = centredOn(annotation.anchor, (width * 0.36f).coerceIn(96f * px, 360f * px), boxHeight)
        // Each selection is indexed by its position in its list, so it refers to the matching
        // entry in the page spec.
        Element(PdfDraftSelection(pageIndex, PdfDraftElementType.ANNOTATION, index), bounds) {
            when (type) {
                PdfEditAnnotationType.HIGHLIGHT ->
                    Box(Modifier.fillMaxSize().background(Color(255, 235, 120, 120), RoundedCornerShape(dp(8f * px))))
                PdfEditAnnotationType.UNDERLINE, PdfEditAnnotationType.STRIKEOUT -> ComposeCanvas(Modifier.fillMaxSize()) {
                    // The underline sits 2 flattened pixels above the bottom; the strikeout is at
                    // mid-height.
                    val y = if (type == PdfEditAnnotationType.UNDERLINE) size.height - 2f * px else size.height / 2f
                    drawLine(Color(37, 110, 168), Offset(0f, y), Offset(size.width, y), strokeWidth = 4f * px, cap = StrokeCap.Round)
                }
                PdfEditAnnotationType.NOTE ->
                    Box(Modifier.fillMaxSize().background(Color(232, 240, 254, 235), RoundedCornerShape(dp(10f * px)))) {
                        // Note text is 34% of the box height, at least 12 flattened pixels.
                        val textSize = (bounds.height * 0.34f).coerceAtLeast(12f * px)
                        // At most 28 characters are shown, with a placeholder for a blank note;
                        // longer text runs past the box instead of wrapping.
                        Text(
                            annotation.text.ifBlank { "注释" }.take(28),
                            Modifier.padding(start = dp(10f * px)).paddingFromBaseline(top = dp(bounds.height / 2f + textSize / 3f)),
                            color = textColor,
                            fontSize = sp(textSize),
                            style = TextStyle.Default,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            overflow = TextOverflow.Visible
                        )
                    }
            }
        }
    }
    page.imageOverlays.forEachIndexed { index, overlay ->
        // The largest size the service draws an image at, in the flattened page's pixels; the
        // image is decoded no smaller, so one that fits keeps its own size.
        val largest = IntSize((flattenedWidth * 0.38f).roundToInt(), (flattenedWidth * height / width * 0.28f).roundToInt())
        // Decoding is keyed on the URI and the target size, so a resize reloads it; the value is
        // null until loading finishes.
        val bitmap by produceState<Bitmap?>(null, overlay.imageUri, largest) {
            value = ImageOverlayBitmapLoader(context, overlay, largest)(this)
        }
        // An image with no bitmap is skipped, so it cannot be selected until it loads.
        val image = bitmap ?: return@forEachIndexed
        // Fits the image inside the largest box without enlarging it, at no less than 5%, then
        // converts to preview pixels. A 1672 x 800 image with largest 836 x 871 scales by 0.5
        // before px is applied.
        val scale = minOf(largest.width.toFloat() / image.width, largest.height.toFloat() / image.height).coerceIn(0.05f, 1f) * px
        Element(PdfDraftSelection(pageIndex, PdfDraftElementType.IMAGE_OVERLAY, index), centredOn(overlay.anchor, image.width * scale, image.height * scale)) {
            Image(image.asImageBitmap(), contentDescription = null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize())
        }
    }
    // Text boxes and watermarks share TextElement; the watermark flag changes only the colour and
    // the text size.
    page.textOverlays.forEachIndexed { index, overlay ->
        TextElement(PdfDraftSelection(pageIndex, PdfDraftElementType.TEXT_OVERLAY, index), overlay, watermark = false)
    }
    page.watermarks.forEachIndexed { index, watermark ->
        TextElement(PdfDraftSelection(pageIndex, PdfDraftElementType.WATERMARK, index), watermark, watermark = true)
    }
}

/** A drawing pad; the strokes become an image added to the page as an image overlay. */
@Composable
private fun HandwritingDialog(onDismiss: () -> Unit, onSave: (List<List<Offset>>, IntSize) -> Unit) {
    // Both states are handed to HandwritingStrokeHandler, and the canvas redraws whenever either
    // changes.
    val currentStroke = remember { mutableStateOf(emptyList<Offset>()) }
    val strokes = remember { mutableStateOf(emptyList<List<Offset>>()) }
    // The pad size in pixels is passed on with the strokes, so the saved bitmap uses the same
    // coordinates as the points.
    var padSize by remember { mutableStateOf(IntSize.Zero) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("手写") },
        text = {
            ComposeCanvas(
                Modifier.fillMaxWidth().height(220.dp).background(Color.White)
                    .border(1.dp, Color.Gray)
                    .onSizeChanged { padSize = it }
                    .pointerInput(Unit, HandwritingStrokeHandler(currentStroke, strokes))
            ) {
                (strokes.value + listOf(currentStroke.value)).filter { it.size >= 2 }.forEach { points ->
                    val path = Path().apply {
                        // Strokes with fewer than two points were filtered out above, so first()
                        // and drop(1) always leave at least one segment.
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // 5 px wide, the same width saveStrokes draws with.
                    drawPath(path, Color.Black, style = Stroke(width = 5f))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(strokes.value, padSize) }, enabled = strokes.value.isNotEmpty()) {
                Text(stringResource(R.string.save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Draws the strokes on a transparent bitmap of the pad's size and writes it as a PNG. */
private fun saveStrokes(folder: File, strokes: List<List<Offset>>, size: IntSize): Uri {
    // Each side is at least 1 pixel, because createBitmap rejects zero sizes; an unmeasured pad
    // still produces a file.
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 5f
    }
    val canvas = Canvas(bitmap)
    // Consecutive points are joined by segments, so a one-point stroke draws nothing.
    strokes.forEach { points ->
        points.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) }
    }
    // Creates the folder on first use and does nothing if it already exists.
    folder.mkdirs()
    // The file name carries the current time in milliseconds.
    val file = File(folder, "handwriting_${System.currentTimeMillis()}.png")
    // PNG keeps the transparent background; the quality argument does not affect PNG output.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Recycled once written, since only the file is used after this point.
    bitmap.recycle()
    // A file: URI to the PNG, which the caller adds as an image overlay.
    return Uri.fromFile(file)
}
