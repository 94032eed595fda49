/*
 * Keeps an editable text buffer in Compose snapshot state as a list of lines, with an anchor/caret
 * selection, undo/redo history and syntax highlight spans. Every edit, including undo, redo and
 * whole-text updates, ends in applyReplace, which rebuilds the line list, shifts the highlight
 * spans and recomputes the dirty flag. Positions are line/column pairs and convert to flat offsets
 * by counting one newline between lines. highlight is a long-running suspend loop that watches the
 * lines and the visible range and recomputes spans for that range plus a margin.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextRange
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class CodeState(
    initialCode: String = "",
    val highlighter: SyntaxHighlighter? = null,
    isDirty: Boolean = false,
    initialCursorPosition: Int = 0,
) {
    /**
     * Baseline that contentChanged is measured against, replaced by commitChanges. Splitting on
     * '\n' yields at least one element, so lines is never empty, which lastIndex and last() below
     * rely on.
     */
    private var initialLines = initialCode.split('\n')

    var lines: List<String> by mutableStateOf(initialLines)
        private set

    var contentChanged: Boolean by mutableStateOf(isDirty)
        private set

    // Selection model: start is anchor, end is caret/focus
    var anchor: TextPosition by mutableStateOf(TextPosition.zero)
        private set
    var caret: TextPosition by mutableStateOf(TextPosition.zero)
        private set

    var highlights: LineSpans by mutableStateOf(LineSpans.empty)
        internal set
    var visibleLines: IntRange by mutableStateOf(0..0)

    /**
     * Column remembered across consecutive vertical moves so the caret returns to it after passing
     * shorter lines; any select clears it.
     */
    private var preferredColumn: Int? = null

    /**
     * Undo applies the inverse: the text from start up to start.after(inserted) is replaced by
     * removed.
     */
    private class UndoableEdit(
        val start: TextPosition,
        val removed: String,
        val inserted: String,
        val anchorBefore: TextPosition,
        val caretBefore: TextPosition,
        val time: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow(),
    ) {
        /**
         * Only a pure insertion that begins exactly where this one's inserted text ends, within
         * MERGE_DELAY, joins it. Typing "a" at (0,3) and then "b" at (0,4) within a second gives
         * one edit inserting "ab" at (0,3).
         */
        fun canMerge(next: UndoableEdit): Boolean =
            next.removed.isEmpty() &&
                next.start == start.after(inserted) &&
                next.time - time < MERGE_DELAY

        /**
         * Keeps the first edit's start, removed text and selection so one undo restores the state
         * before the whole run; the newest time makes the delay count from the latest keystroke.
         */
        fun merge(next: UndoableEdit): UndoableEdit =
            UndoableEdit(start, removed, inserted + next.inserted, anchorBefore, caretBefore, next.time)
    }

    private val undoStack = ArrayDeque<UndoableEdit>()
    private val redoStack = ArrayDeque<UndoableEdit>()
    /**
     * True only after a mergeable replace; select clears it, so moving the caret ends a typing
     * run.
     */
    private var lastEditMergeable = false

    /**
     * Runs after lines is initialised (declaration order), so positionOf sees the initial text.
     */
    init {
        val position = positionOf(initialCursorPosition)
        anchor = position
        caret = position
    }

    // View conversion

    private var cachedCode: Pair<List<String>, String>? = null

    /**
     * Cached by list identity: every edit assigns a new list, so an identical reference means
     * unchanged text.
     */
    val code: String get() {
        val current = lines
        val cached = cachedCode
        if (cached != null && cached.first === current) return cached.second

        val str = current.joinToString("\n")
        cachedCode = current to str
        return str
    }

    val totalLines: Int get() = lines.size
    val currentLine: Int get() = caret.line + 1
    val cursorPosition: Int get() = offsetOf(caret)

    // Selection queries

    val selection: TextRange
        get() = TextRange(offsetOf(anchor), offsetOf(caret))

    val hasSelection: Boolean get() = anchor != caret
    val selectionStart: TextPosition get() = minOf(anchor, caret)
    val selectionEnd: TextPosition get() = maxOf(anchor, caret)
    val selectedText: String get() = textBetween(selectionStart, selectionEnd)

    // Position / offset conversion

    fun lineLength(line: Int): Int {
        // A trailing '\r' is excluded so the caret stops before it in CRLF text.
        val raw = lines[line]
        return if (raw.endsWith('\r')) raw.length - 1 else raw.length
    }

    fun positionOf(offset: Int): TextPosition {
        var remaining = offset.coerceAtLeast(0)
        lines.forEachIndexed { index, line ->
            if (remaining <= line.length) return TextPosition(index, remaining)
            remaining -= line.length + 1
        }
        return TextPosition(lines.lastIndex, lines.last().length)
    }

    /**
     * Inverse of positionOf; line and column are clamped first, the column to the raw length
     * including any '\r'.
     */
    fun offsetOf(position: TextPosition): Int {
        val current = lines
        val line = position.line.coerceIn(0, current.lastIndex)
        var offset = 0
        for (i in 0 until line) offset += current[i].length + 1
        return offset + position.column.coerceIn(0, current[line].length)
    }

    /**
     * Uses the raw length, unlike clampToLine, so ranges can still cover a trailing '\r'.
     */
    private fun clamp(position: TextPosition): TextPosition {
        val line = position.line.coerceIn(0, lines.lastIndex)
        return TextPosition(line, position.column.coerceIn(0, lines[line].length))
    }

    private fun clampToLine(position: TextPosition): TextPosition {
        val line = position.line.coerceIn(0, lines.lastIndex)
        return TextPosition(line, position.column.coerceIn(0, lineLength(line)))
    }

    /**
     * Returns "" for empty or reversed ranges; spans over several lines are joined with '\n'.
     */
    fun textBetween(start: TextPosition, end: TextPosition): String {
        val from = clamp(start)
        val to = clamp(end)
        if (from >= to) return ""
        if (from.line == to.line) return lines[from.line].substring(from.column, to.column)

        return buildString {
            append(lines[from.line], from.column, lines[from.line].length)
            for (line in (from.line + 1) until to.line) (append('\n').append(lines[line]))
            (append('\n').append(lines[to.line], 0, to.column))
        }
    }

    // Selection commands

    fun setSelection(start: Int, end: Int) = select(positionOf(start), positionOf(end))

    /**
     * Both ends are clamped with lineLength, so the caret never rests after a '\r'.
     */
    fun select(anchor: TextPosition, caret: TextPosition) {
        this.anchor = clampToLine(anchor)
        this.caret = clampToLine(caret)
        preferredColumn = null
        lastEditMergeable = false
    }

    /**
     * With extend the anchor stays and only the caret moves, growing or shrinking the selection.
     */
    fun moveTo(position: TextPosition, extend: Boolean = false) = select(if (extend) anchor else position, position)

    fun selectAll() = select(TextPosition.zero, TextPosition(lines.lastIndex, lineLength(lines.lastIndex)))

    /**
     * Without extend, an existing selection collapses to its start instead of moving by one more
     * character.
     */
    fun moveLeft(extend: Boolean, word: Boolean = false) = when {
        hasSelection && !extend && !word -> moveTo(selectionStart)
        word -> moveTo(wordStart(caret), extend)
        else -> moveTo(previousPosition(caret), extend)
    }

    fun moveRight(extend: Boolean, word: Boolean = false) = when {
        hasSelection && !extend && !word -> moveTo(selectionEnd)
        word -> moveTo(wordEnd(caret), extend)
        else -> moveTo(nextPosition(caret), extend)
    }

    /**
     * Targets above the first line go to the document start and below the last line to the
     * document end. From column 10 onto a line of length 4 the caret lands at 4, but 10 is kept,
     * so a later line of length 12 gets column 10 again.
     */
    fun moveVertically(delta: Int, extend: Boolean) {
        val column = preferredColumn ?: caret.column
        moveTo(
            when (val line = caret.line + delta) {
                in Int.MIN_VALUE..-1 -> TextPosition.zero
                in (lines.lastIndex + 1)..Int.MAX_VALUE -> TextPosition(lines.lastIndex, lineLength(lines.lastIndex))
                else -> TextPosition(line, min(column, lineLength(line)))
            },
            extend
        )
        // Must follow moveTo, because select inside it resets preferredColumn.
        preferredColumn = column
    }

    fun moveLineStart(extend: Boolean) {
        val text = lines[caret.line]
        // On a blank line the first non-blank column is taken as the line length. Repeated calls
        // toggle between that column and 0.
        val firstNonBlank = text.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) lineLength(caret.line) else it }
        moveTo(TextPosition(caret.line, if (caret.column == firstNonBlank) 0 else firstNonBlank), extend)
    }

    fun moveLineEnd(extend: Boolean) = moveTo(TextPosition(caret.line, lineLength(caret.line)), extend)
    fun moveTextStart(extend: Boolean) = moveTo(TextPosition.zero, extend)
    fun moveTextEnd(extend: Boolean) =
        moveTo(TextPosition(lines.lastIndex, lineLength(lines.lastIndex)), extend)

    fun selectWordAt(position: TextPosition) {
        val at = clampToLine(position)
        val text = lines[at.line]
        val length = lineLength(at.line)
        if (length == 0) return select(at, at)

        // At the end of the line the word is taken from the character before the position.
        val anchorChar = if (at.column < length) at.column else at.column - 1
        val kind = text[anchorChar].kind
        var start = anchorChar
        while (start > 0 && text[start - 1].kind == kind) start--
        var end = anchorChar + 1
        while (end < length && text[end].kind == kind) end++
        select(TextPosition(at.line, start), TextPosition(at.line, end))
    }

    /**
     * Ends at the start of the next line so the newline is included; the last line ends at its own
     * end.
     */
    fun selectLineAt(position: TextPosition) {
        val line = clampToLine(position).line
        val end = if (line < lines.lastIndex) TextPosition(line + 1, 0) else TextPosition(line, lineLength(line))
        select(TextPosition(line, 0), end)
    }

    private fun previousPosition(position: TextPosition): TextPosition = when {
        position.column > 0 -> {
            val text = lines[position.line]
            // Steps over a whole surrogate pair so the caret never splits one.
            val width = if (position.column >= 2 && text[position.column - 1].isLowSurrogate()) 2 else 1
            TextPosition(position.line, position.column - width)
        }
        // At column 0 the move wraps to the end of the previous line; at the document start it
        // stays put.
        position.line > 0 -> TextPosition(position.line - 1, lineLength(position.line - 1))
        else -> position
    }

    /**
     * Mirrors previousPosition: skips surrogate pairs and wraps to the start of the next line.
     */
    private fun nextPosition(position: TextPosition): TextPosition = when {
        position.column < lineLength(position.line) -> {
            val text = lines[position.line]
            val width = if (text[position.column].isHighSurrogate() && position.column + 1 < text.length) 2 else 1
            TextPosition(position.line, position.column + width)
        }
        position.line < lines.lastIndex -> TextPosition(position.line + 1, 0)
        else -> position
    }

    /**
     * Skips whitespace to the left, then the run of characters of the same kind as the one before
     * the caret.
     */
    private fun wordStart(position: TextPosition): TextPosition {
        if (position.column == 0) return previousPosition(position)
        val text = lines[position.line]
        var column = position.column
        while (column > 0 && text[column - 1].isWhitespace()) column--
        if (column > 0) {
            val kind = text[column - 1].kind
            while (column > 0 && text[column - 1].kind == kind) column--
        }
        return TextPosition(position.line, column)
    }

    /**
     * Skips the run of the current character's kind, unless that is space, then any whitespace
     * after it.
     */
    private fun wordEnd(position: TextPosition): TextPosition {
        val length = lineLength(position.line)
        if (position.column >= length) return nextPosition(position)
        val text = lines[position.line]
        var column = position.column
        val kind = text[column].kind
        if (kind != CharKind.Space) while (column < length && text[column].kind == kind) column++
        while (column < length && text[column].isWhitespace()) column++
        return TextPosition(position.line, column)
    }

    // Editing commands

    fun replace(start: TextPosition, end: TextPosition, text: String, mergeable: Boolean = false) {
        // Ends are ordered and clamped so callers may pass them either way round.
        val from = clamp(minOf(start, end))
        val to = clamp(maxOf(start, end))
        val removed = textBetween(from, to)
        // A no-op edit leaves both history stacks untouched.
        if (removed.isEmpty() && text.isEmpty()) return

        val edit = UndoableEdit(from, removed, text, anchor, caret)
        val last = undoStack.lastOrNull()
        if (mergeable && lastEditMergeable && last != null && last.canMerge(edit)) {
            undoStack[undoStack.lastIndex] = last.merge(edit)
        } else {
            undoStack.addLast(edit)
            // History is capped at MAX_UNDO by dropping the oldest edit.
            if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        }
        // Any new edit invalidates the redo history.
        redoStack.clear()

        val newEnd = applyReplace(from, to, text)
        select(newEnd, newEnd)
        // Set after select, which just cleared it.
        lastEditMergeable = mergeable
    }

    /**
     * Text containing a newline never merges, so each line break starts a new undo step.
     */
    fun replaceSelection(text: String, typing: Boolean = false) =
        replace(selectionStart, selectionEnd, text, typing && '\n' !in text)

    fun deleteBackward(word: Boolean = false) = if (hasSelection) replaceSelection("") else replace(if (word) wordStart(caret) else previousPosition(caret), caret, "")

    fun deleteForward(word: Boolean = false) = if (hasSelection) replaceSelection("") else replace(caret, if (word) wordEnd(caret) else nextPosition(caret), "")

    fun undo() {
        val edit = undoStack.removeLastOrNull() ?: return
        // Replaces what the edit inserted with what it removed.
        applyReplace(edit.start, edit.start.after(edit.inserted), edit.removed)
        redoStack.addLast(edit)
        // Restores the selection that was in place before the edit.
        select(edit.anchorBefore, edit.caretBefore)
    }

    fun redo() {
        val edit = redoStack.removeLastOrNull() ?: return
        val end = applyReplace(edit.start, edit.start.after(edit.removed), edit.inserted)
        undoStack.addLast(edit)
        select(end, end)
    }

    /**
     * Rebuilds only the touched lines from prefix + text + suffix. With ["abc","def"], from (0,1)
     * to (1,2) and text "X\nY", prefix "a" and suffix "f" give ["aX","Yf"]. Returns the position
     * just after the inserted text.
     */
    private fun applyReplace(from: TextPosition, to: TextPosition, text: String): TextPosition {
        val oldLines = lines
        val prefix = oldLines[from.line].substring(0, from.column)
        val suffix = oldLines[to.line].substring(to.column)
        val replacement = (prefix + text + suffix).split('\n')

        val newLines = ArrayList<String>(oldLines.size - (to.line - from.line + 1) + replacement.size)
        newLines.addAll(oldLines.subList(0, from.line))
        newLines.addAll(replacement)
        newLines.addAll(oldLines.subList(to.line + 1, oldLines.size))

        // Spans are shifted before lines is assigned: old lines from.line..to.line become
        // from.line up to the last replacement line.
        highlights = highlights.edited(
            oldLines, newLines,
            from.line,
            to.line,
            from.line + replacement.size - 1
        )
        lines = newLines
        // Compared by content, so undoing back to the baseline clears the dirty flag.
        contentChanged = newLines != initialLines
        return from.after(text)
    }

    // Offset-based overload that places a collapsed selection at the given offset
    fun updateText(newText: String, newCursorPos: Int) = updateText(newText, TextRange(newCursorPos))

    /**
     * The default selection is read at call time, before the edit, and is applied after it. The
     * diff from editBetween turns into one non-mergeable replace, so a whole-text update is one
     * undo step.
     */
    fun updateText(newText: String, selection: TextRange = this.selection) {
        val diff = editBetween(code, newText)
        if (diff != null) replace(positionOf(diff.start), positionOf(diff.oldEnd), newText.substring(diff.start, diff.newEnd))
        setSelection(selection.start, selection.end)
    }

    // Syntax highlighting

    suspend fun highlight(debounce: Duration = 150.milliseconds, margin: Int = 200) {
        val highlighter = highlighter ?: return
        var highlightedLines: List<String>? = null
        try {
            // collectLatest cancels the running block when lines or visibleLines change, so each
            // edit restarts the debounce delay.
            snapshotFlow { lines to visibleLines }.collectLatest { (current, visible) ->
                val range = visible.first.coerceIn(0, current.lastIndex)..visible.last.coerceIn(0, current.lastIndex)
                // Nothing to do when the text is unchanged and the current spans cover the visible
                // range.
                if (current === highlightedLines && highlights.covers(range)) return@collectLatest

                // content edits are debounced while scrolls are absorbed immediately
                if (current !== highlightedLines && highlightedLines != null) delay(debounce)

                val spans = try {
                    // The range is widened by margin on both sides and passed on without clamping.
                    highlighter.highlight(current, range.first - margin, range.last + margin)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return@collectLatest
                }

                // Results computed for lines that changed meanwhile are dropped, as is a null
                // result.
                if (lines === current) {
                    highlights = spans ?: return@collectLatest
                    highlightedLines = current
                }
            }
        } finally {
            // Runs when the loop ends for any reason, including cancellation of the calling
            // coroutine.
            highlighter.reset()
        }
    }

    /**
     * Makes the current text the new baseline, so later edits are compared against it.
     */
    fun commitChanges() {
        initialLines = lines
        contentChanged = false
    }

    private companion object {
        const val MAX_UNDO = 1000
        val MERGE_DELAY = 1000.milliseconds
    }
}
