package com.sellefen.mpt.ui.model.code

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import kotlin.math.max
import kotlin.math.min

private typealias ISpan = AnnotatedString.Range<SpanStyle>

/**
 * Highlight spans per line, with [spans] holding the lines from [firstLine] on.
 */
class LineSpans(
    val firstLine: Int,
    val spans: List<List<ISpan>>,
) {
    // Is firstLine - 1 when spans is empty; firstLine 10 with 3 lines gives 12.
    val lastLine: Int get() = firstLine + spans.size - 1

    // Lines outside the held range, above or below, yield an empty list instead of failing.
    operator fun get(line: Int): List<ISpan> =
        spans.getOrNull(line - firstLine).orEmpty()

    fun covers(lines: IntRange): Boolean = lines.first >= firstLine && lines.last <= lastLine

    /**
     * The spans after lines [startLine]..[oldEndLine] of [oldLines] were replaced
     * by lines [startLine]..[newEndLine] of [newLines]. Lines above the edit are
     * kept, lines below it are shifted, and the edited lines get the old spans
     * shifted into the new text when possible, else none.
     *
     * @param oldLines previous file state.
     * @param newLines file state after the edit.
     * @param startLine first changed line.
     * @param oldEndLine last changed line in [oldLines].
     * @param newEndLine last changed line in [newLines].
     */
    fun edited(
        oldLines: List<String>,
        newLines: List<String>,
        startLine: Int,
        oldEndLine: Int,
        newEndLine: Int,
    ): LineSpans {
        // An edit starting below the held range cannot change it.
        if (spans.isEmpty() || startLine > lastLine)
            return this
        val delta = newEndLine - oldEndLine
        // The edit ends above this range: everything just shifts.
        if (oldEndLine < firstLine)
            return LineSpans(firstLine + delta, spans)
        val first = min(startLine, firstLine)
        // If held lines continue past the edit, the end moves by delta (lastLine 20, oldEndLine
        // 15, newEndLine 17 gives 22); otherwise it ends at the last new edited line.
        val last = if (lastLine > oldEndLine) lastLine + delta else newEndLine
        val editStart = max(first, startLine)
        val editEnd = min(last, newEndLine)
        val edited = editedSpans(oldLines, newLines, startLine, oldEndLine, newEndLine)
        val result = ArrayList<List<ISpan>>(last - first + 1)
        for (line in first..last) {
            result += when {
                line < startLine -> get(line)
                // Below the edit, new line n held old line n - delta.
                line > newEndLine -> get(line - delta)
                // When the spans could not be shifted, edited lines get no highlighting.
                line in editStart..editEnd -> edited?.getOrNull(line - startLine).orEmpty()
                else -> emptyList()
            }
        }
        return LineSpans(first, result)
    }

    /**
     * Spans for lines [startLine]..[newEndLine] of [newLines], made by shifting
     * the spans of the old region into the new text, or null if this range does
     * not overlap the old region or the region is too large.
     */
    private fun editedSpans(
        oldLines: List<String>,
        newLines: List<String>,
        startLine: Int,
        oldEndLine: Int,
        newEndLine: Int,
    ): List<List<ISpan>>? {
        val covered = max(startLine, firstLine) .. min(oldEndLine, lastLine)
        if (covered.first > covered.last) return null
        // Caps the cost of shifting; larger edits lose their spans.
        if (oldEndLine - startLine > MAX_SHIFTED_LINES || newEndLine - startLine > MAX_SHIFTED_LINES)
            return null
        val oldText = oldLines.subList(startLine, oldEndLine + 1).joinToString("\n")
        val newText = newLines.subList(startLine, newEndLine + 1).joinToString("\n")
        if (oldText.length > MAX_SHIFTED_CHARS || newText.length > MAX_SHIFTED_CHARS) return null
        // Old spans in the coordinates of the joined old region.
        var offset = 0
        val coveredOldLine = mutableListOf<ISpan>()
        for (line in startLine .. oldEndLine) {
            if (line in covered)
                for (span in get(line)) coveredOldLine += ISpan(span.item, span.start + offset, span.end + offset)
            // The + 1 counts the joining newline, so old lines "ab", "c" put the second at offset
            // 3.
            offset += oldLines[line].length + 1
        }
        val shifted = shiftSpans(oldText, newText, coveredOldLine)
        // Split the shifted spans back into lines of the new region.
        val region = MutableList(newEndLine - startLine + 1) { ArrayList<ISpan>() }
        var lineStart = 0
        for ((line, target) in region.withIndex()) {
            val lineEnd = lineStart + newLines[startLine + line].length
            for (span in shifted) {
                // Clipping to this line splits a span that crosses a break into one piece per
                // line; the break and empty pieces are dropped.
                val start = max(span.start, lineStart)
                val end = min(span.end, lineEnd)
                if (start < end) target += ISpan(span.item, start - lineStart, end - lineStart)
            }
            lineStart = lineEnd + 1
        }
        return region
    }

    companion object {
        val empty: LineSpans = LineSpans(0, emptyList())

        private const val MAX_SHIFTED_LINES = 1_000
        private const val MAX_SHIFTED_CHARS = 100_000
    }
}
