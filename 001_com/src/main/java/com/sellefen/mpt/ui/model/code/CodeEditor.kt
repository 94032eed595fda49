/*
 * Renders an editable, monospaced code view over a CodeState, with one LazyColumn item per line,
 * optional line numbers and a vertical scrollbar. Key events become CodeState calls for moving,
 * typing, clipboard and undo/redo, with Meta as the shortcut key and Alt as the word key on macOS.
 * Each line stores its text layout in a shared map, so the line can paint its own selection and
 * caret and pointer offsets can be mapped back to positions. Effects scroll the caret line into
 * view, report the visible line range to VisibleLinesCollector and briefly flash a requested line.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellefen.widget.theme.Theme
import kotlin.math.min
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * The check ignores case, and orEmpty means a missing os.name property counts as not macOS.
 */
private val isMac = System.getProperty("os.name").orEmpty().contains("Mac", true)

/**
 * Top-level state, so one click sequence is shared by every caller of clickCount.
 */
private var lastClickTime: Long = 0L
private var clickCounter = 0

/**
 * Counts repeated clicks as 1, 2, 3, 1, ... while each click is less than 400 after the previous
 * one; a longer gap restarts at 1. For example, times 1000, 1100, 1200, 1300 give 1, 2, 3, 1, and
 * then 2000 gives 1.
 */
internal fun clickCount(time: Long): Int {
    clickCounter = if (time - lastClickTime < 400) clickCounter % 3 + 1 else 1
    lastClickTime = time
    return clickCounter
}

/**
 * caretRevealRequest and flashRequest are used only as effect keys, so changing their value asks
 * for a scroll to the caret or a flash of flashLine.
 */
@Composable
fun CodeEditor(
    state: CodeState,
    theme: Theme,
    listState: LazyListState,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    showLineNumbers: Boolean = true,
    caretRevealRequest: Int = 0,
    flashLine: Int? = null,
    flashRequest: Int = 0,
) {
    val fontSize = theme.textHeight
    // The line height is 1.2 times the font size, and the gutter and newline-selection widths
    // below are also scaled from fontSize.
    val baseStyle = TextStyle(
        color = theme.colors.onBackground,
        fontSize = fontSize.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = (fontSize * 1.2f).sp,
    )
    val lineNumberStyle = baseStyle.copy(color = theme.lineNumber, textAlign = TextAlign.End)
    val selectionColor = theme.colors.primary.copy(alpha = .3f)
    val caretColor = theme.colors.primary
    val flashColor = theme.colors.backgroundMedium

    val flash = remember { Animatable(0f) }
    // The request value captured at first composition is skipped, so only later changes to
    // flashRequest start a flash.
    val skipFlash = remember { flashRequest }
    LaunchedEffect(flashRequest) {
        if (flashRequest == skipFlash || flashLine == null) return@LaunchedEffect
        // The flash jumps to full strength, holds for 500 ms and then fades over 700 ms. A new
        // request key cancels a running flash and starts it again.
        flash.snapTo(1f)
        delay(500.milliseconds)
        flash.animateTo(0f, tween(700))
    }

    val density = LocalDensity.current
    val clipboard = LocalClipboardManager.current
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }

    // Результаты раскладки видимых строк, по индексу строки
    val layouts = remember(state) { HashMap<Int, TextLayoutResult>() }

    val lines = state.lines
    // This is the digit count of the line count, so 1234 lines give 4.
    val digits = lines.size.toString().length
    // The gutter allows 0.62 × fontSize per character for the digits plus one spare, then adds 8.
    // For example, fontSize 14 with 250 lines gives 14 × 0.62 × 4 + 8 = 42.72 dp.
    val gutterWidth = if (showLineNumbers) {
        (fontSize * 0.62f * (digits + 1) + 8).dp
    } else {
        0.dp
    }
    // Pointer x is shifted by this pixel width to reach text coordinates, and pointerInput
    // restarts when it changes.
    val gutterPx = with(density) { gutterWidth.toPx() }

    // snapshotFlow emits the first-to-last visible index range each time it changes, and 0..0 when
    // nothing is laid out.
    LaunchedEffect(state, listState) {
        snapshotFlow {
            val v = listState.layoutInfo.visibleItemsInfo
            if (v.isEmpty()) {
                0..0
            } else {
                v.first().index..v.last().index
            }
        }.collect(VisibleLinesCollector(state))
    }

    LaunchedEffect(state.caret, caretRevealRequest) {
        val caretLine = state.caret.line

        // Only items lying fully inside the viewport count, so a caret on a partly clipped edge
        // line still causes a scroll.
        val visible = listState.layoutInfo
            .visibleItemsInfo
            .filter {
                it.offset >= listState.layoutInfo.viewportStartOffset &&
                        it.offset + it.size <= listState.layoutInfo.viewportEndOffset
            }
        // A caret above the visible lines is scrolled to the top of the view.
        if (visible.isEmpty() || caretLine < visible.first().index) {
            listState.scrollToItem(caretLine)
        } else if (caretLine > visible.last().index) {
            listState.scrollToItem((caretLine - visible.size + 1).coerceAtLeast(0))
        }
    }

    // The focus state updated here decides whether lines draw the caret.
    Box(
        modifier
            .fillMaxSize()
            .background(theme.background)
            .onFocusChanged { focused = it.isFocused }
            .focusRequester(focusRequester)
            .focusable()
            .onKeyEvent { event ->
                val nativeEvent = event.nativeKeyEvent as? java.awt.event.KeyEvent
                // On macOS, Cmd acts as the shortcut key and Option as the word key. Elsewhere
                // both are Ctrl, so Ctrl+Left moves by word.
                val ctrl = if (isMac) event.isMetaPressed else event.isCtrlPressed
                val word = if (isMac) event.isAltPressed else event.isCtrlPressed
                val select = event.isShiftPressed
                // Символы вводятся по KeyDown, события KEY_TYPED пропускаются
                if (nativeEvent?.id == java.awt.event.KeyEvent.KEY_TYPED) return@onKeyEvent false
                // Only KeyDown is handled, and other event types are left unconsumed.
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false

                val codePoint = event.utf16CodePoint
                // Printable characters are inserted unless Ctrl or Meta is held. AWT reports keys
                // without a character as 0xFFFF, and the ISO control check sends Enter, Tab,
                // Backspace and Delete on to the key table below.
                if (
                    !readOnly && !event.isCtrlPressed && !event.isMetaPressed &&
                    codePoint > 0 && codePoint != 0xFFFF &&
                    !Character.isISOControl(codePoint)
                ) {
                    // toChars gives a surrogate pair for code points outside the BMP.
                    state.replaceSelection(String(Character.toChars(codePoint)), true)
                    return@onKeyEvent true
                }

                when (event.key) {
                    // With Cmd on macOS, the arrows jump to the line or text ends. Otherwise they
                    // move by character, or by word when the word key is held.
                    Key.DirectionLeft -> if (ctrl && isMac) state.moveLineStart(select) else state.moveLeft(select, word)
                    Key.DirectionRight -> if (ctrl && isMac) state.moveLineEnd(select) else state.moveRight(select, word)
                    Key.DirectionUp -> if (ctrl && isMac) state.moveTextStart(select) else state.moveVertically(-1, select)
                    Key.DirectionDown -> if (ctrl && isMac) state.moveTextEnd(select) else state.moveVertically(1, select)
                    Key.PageUp -> state.moveVertically(-pageSize(listState), select)
                    Key.PageDown -> state.moveVertically(pageSize(listState), select)
                    Key.MoveHome -> if (ctrl) state.moveTextStart(select) else state.moveLineStart(select)
                    Key.MoveEnd -> if (ctrl) state.moveTextEnd(select) else state.moveLineEnd(select)
                    Key.Backspace -> {
                        // In read-only mode, returning false leaves editing keys unconsumed.
                        if (readOnly) return@onKeyEvent false
                        state.deleteBackward(word)
                    }
                    Key.Delete -> {
                        if (readOnly) return@onKeyEvent false
                        state.deleteForward(word)
                    }
                    Key.Enter, Key.NumPadEnter -> {
                        if (readOnly) return@onKeyEvent false
                        // The new line copies the leading spaces and tabs, but no more of them
                        // than lie before the caret. For example, on "        foo" with the caret
                        // at column 4, four spaces are copied.
                        val indent = state.lines[state.caret.line]
                            .takeWhile { it == ' ' || it == '\t' }
                            .take(state.caret.column)
                        state.replaceSelection("\n$indent")
                    }
                    Key.Tab -> {
                        if (readOnly) return@onKeyEvent false
                        // Tab inserts four spaces and never a tab character.
                        state.replaceSelection("    ", true)
                    }
                    Key.A -> if (ctrl) state.selectAll() else return@onKeyEvent false
                    // Ctrl+C with no selection is still consumed but does nothing.
                    Key.C -> when {
                        ctrl && state.hasSelection ->
                            clipboard.setText(AnnotatedString(state.selectedText))
                        !ctrl -> return@onKeyEvent false
                    }
                    // Cut copies the selection and then removes it by replacing it with an empty
                    // string. With no selection, the key is consumed without a change.
                    Key.X -> when {
                        !ctrl || readOnly -> return@onKeyEvent false
                        state.hasSelection -> {
                            clipboard.setText(AnnotatedString(state.selectedText))
                            state.replaceSelection("")
                        }
                    }
                    Key.V -> when {
                        ctrl && !readOnly -> {
                            // CRLF is turned into LF before inserting, and empty clipboard text
                            // inserts nothing.
                            clipboard.getText()?.text?.let {
                                state.replaceSelection(it.replace("\r\n", "\n"))
                            }
                        }
                        else -> return@onKeyEvent false
                    }
                    Key.Z -> when {
                        // Shift+Z gives redo, so Cmd+Shift+Z works on macOS, where Ctrl+Y is not
                        // handled.
                        ctrl && !readOnly -> if (select) state.redo() else state.undo()
                        else -> return@onKeyEvent false
                    }
                    Key.Y -> when {
                        ctrl && !readOnly && !isMac -> state.redo()
                        else -> return@onKeyEvent false
                    }
                    else -> return@onKeyEvent false
                }
                // Every branch that reaches this point counts as handled.
                true
            },
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerHoverIcon(PointerIcon.Text)
                .pointerInput(state, gutterPx) {
                    // Tap handling restarts for each new gesture, and the whole input block
                    // restarts when state or gutterPx changes.
                    awaitEachGesture {
                        handleTapSelection(
                            focusRequester = focusRequester,
                            state = state,
                            listState = listState,
                            layouts = layouts,
                            gutterPx = gutterPx,
                        )
                    }
                },
            state = listState,
        ) {
            items(
                count = lines.size,
            ) { index ->
                val line = lines.getOrNull(index).orEmpty().let {
                    // A trailing CR is dropped, so lines from CRLF text do not show it, and column
                    // clamps below use the trimmed length.
                    if (it.endsWith('\r')) it.dropLast(1) else it
                }
                // Highlight spans are clipped to the line. On a 6-character line, 3..10 becomes
                // 3..6, while 7..9 is dropped because its start is not before the clipped end.
                val spans = state.highlights[index].mapNotNull {
                    val end = min(it.end, line.length)
                    if (it.start >= end) null else AnnotatedString.Range(
                        item = it.item,
                        start = it.start,
                        end = end,
                    )
                }

                // The layout is kept in local state for this line's drawing and in the shared map
                // for pointer hit tests.
                var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
                // The map entry is removed when the item leaves composition, so positionAt then
                // falls back to column 0 for that line.
                DisposableEffect(index) {
                    onDispose { layouts.remove(index) }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            // The animation value is read during drawing, so the flash fades
                            // through redraws alone.
                            val value = flash.value
                            if (flashLine != null && index == flashLine && value > 0f) {
                                drawRect(flashColor.copy(alpha = flashColor.alpha * value))
                            }
                        },
                ) {
                    if (showLineNumbers) {
                        // Line numbers are shown 1-based.
                        BasicText(
                            text = (index + 1).toString(),
                            modifier = Modifier
                                .width(gutterWidth)
                                .background(theme.gutter)
                                .padding(end = 6.dp),
                            style = lineNumberStyle,
                        )
                    }

                    BasicText(
                        text = AnnotatedString(line, spans),
                        modifier = Modifier
                            .weight(1f)
                            .drawBehind {
                                val layout = layout
                                // Nothing is painted until the first text layout arrives.
                                if (layout == null) return@drawBehind

                                val length = line.length
                                val selectionStart = state.selectionStart
                                val selectionEnd = state.selectionEnd
                                // Lines in the middle of the selection are covered from column 0
                                // to their end, and columns are clamped to the trimmed line
                                // length.
                                if (state.hasSelection && index in selectionStart.line..selectionEnd.line) {
                                    val start = if (index == selectionStart.line) {
                                        selectionStart.column.coerceAtMost(length)
                                    } else {
                                        0
                                    }
                                    val end = if (index == selectionEnd.line) {
                                        selectionEnd.column.coerceAtMost(length)
                                    } else {
                                        length
                                    }
                                    val left = layout.getHorizontalPosition(start, true)
                                    var right = layout.getHorizontalPosition(end, true)
                                    // Выделение, продолжающееся на следующей строке, захватывает и перенос строки
                                    if (index != selectionEnd.line) right += (fontSize * 0.6f).sp.toPx()

                                    // This skips an empty range on the last selected line, such as
                                    // a selection ending at column 0.
                                    if (right > left) {
                                        drawRect(
                                            color = selectionColor,
                                            topLeft = Offset(left, 0f),
                                            size = Size(right - left, size.height),
                                        )
                                    }
                                }
                                // The caret is a 2 dp bar that is drawn only while the editor has
                                // focus.
                                if (focused && state.caret.line == index) {
                                    val x = layout.getHorizontalPosition(
                                        state.caret.column.coerceAtMost(length),
                                        true,
                                    )
                                    val caretWidth = 2.dp.toPx()
                                    drawRect(
                                        color = caretColor,
                                        topLeft = Offset(x, 0f),
                                        size = Size(caretWidth, size.height),
                                    )
                                }
                            },
                        style = baseStyle,
                        onTextLayout = {
                            layout = it
                            layouts[index] = it
                        }
                    )
                }
            }
        }
        // The scrollbar sits over the right edge of the list inside the Box.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(listState),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
        )
    }
}

/**
 * The result is null when nothing is visible. The line hit is the item containing y, or else the
 * first item when y is above it and the last item otherwise. The column comes from that line's
 * cached layout, using x minus the gutter and y relative to the item top. For example, with items
 * of size 17 at offsets 0, 17 and 34, y = 40 hits the third item at local y 6.
 */
internal fun positionAt(
    listState: LazyListState,
    layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
    offset: Offset,
): TextPosition? {
    val visible = listState.layoutInfo.visibleItemsInfo
    if (visible.isEmpty()) return null

    val x = offset.x
    val y = offset.y
    val item = visible.firstOrNull { y >= it.offset && y < it.offset + it.size }
        ?: if (y < visible.first().offset) visible.first() else visible.last()

    val layout = layouts[item.index] ?: return TextPosition(item.index, 0)
    val column = layout.getOffsetForPosition(Offset(x - gutterPx, y - item.offset))
    return TextPosition(item.index, column)
}

/**
 * A page is the visible item count minus one, with a minimum of 1, so paging keeps one line of
 * overlap. For example, 25 visible items give 24.
 */
private fun pageSize(listState: LazyListState) =
    (listState.layoutInfo.visibleItemsInfo.size - 1).coerceAtLeast(1)
