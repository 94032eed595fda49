/*
 * Turns a list of lines into per-line colour spans for a visible line range, using a Language to
 * tokenize and a Theme to style. A Mutex serializes highlight and reset, so the cached joined
 * text, line-start index and tokenizer state never change concurrently. Each highlight passes
 * previous to tokenize and stores the state it returns, and reset hands that state to
 * language.release.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import com.sellefen.widget.theme.Theme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyntaxHighlighter(
    internal val language: Language,
    private val theme: Theme
) {
    private val lock = Mutex()

    internal var previous: Any? = null
        private set

    internal var textLines: List<String>? = null
        private set

    internal var text: String = ""
        private set

    /**
     * Starts as a single zero, so the index is never empty.
     */
    internal var lineStarts: IntArray = IntArray(1)
        private set

    suspend fun highlight(lines: List<String>, firstLine: Int, lastLine: Int): LineSpans? =
        lock.withLock {
            withContext(Dispatchers.Default) {
                val job = coroutineContext.job
                // Lists are compared by identity, so a rebuild happens only for a different list
                // instance.
                if (lines !== textLines) {
                    // Rebuild source text and line-offset index only when content has changed.
                    text = lines.joinToString("\n")
                    lineStarts = lineStarts(lines)
                    textLines = lines
                }

                // Requires at least one line, since coerceIn throws for the range 0..-1.
                val first = firstLine.coerceIn(0, lines.lastIndex)
                val last = lastLine.coerceIn(first, lines.lastIndex)
                val rangeStart = lineStarts[first]
                val rangeEnd = lineStarts[last] + lines[last].length

                // The predicate lets tokenize stop once this job is cancelled; a null result
                // returns null and leaves previous unchanged.
                val (tokens, newPrevious) = language.tokenize(
                    text,
                    rangeStart,
                    rangeEnd,
                    previous
                ) { !job.isActive } ?: return@withContext null

                previous = newPrevious

                val spans = List(last - first + 1) { ArrayList<AnnotatedString.Range<SpanStyle>>() }
                tokens.forEach { token ->
                    val tokenStart = maxOf(token.start, rangeStart)
                    val tokenEnd = minOf(token.end, rangeEnd)
                    if (tokenStart >= tokenEnd) return@forEach

                    val style = styleForToken(token.type)
                    var offset = tokenStart
                    var line = lineOf(offset, first, last)
                    while (offset < tokenEnd && line <= last) {
                        val lineStartOffset = lineStarts[line]
                        val lineEndOffset = lineStartOffset + lines[line].length
                        val end = minOf(tokenEnd, lineEndOffset)
                        if (offset < end) {
                            spans[line - first].add(
                                AnnotatedString.Range(
                                    style,
                                    offset - lineStartOffset,
                                    end - lineStartOffset
                                )
                            )
                        }
                        line++
                        if (line <= last) offset = lineStarts[line]
                    }
                }
                LineSpans(first, spans)
            }
        }

    internal fun lineOf(offset: Int, first: Int, last: Int): Int {
        var low = first
        var high = last
        while (low < high) {
            val mid = (low + high + 1) ushr 1
            if (lineStarts[mid] <= offset) low = mid else high = mid - 1
        }
        return low
    }

    /**
     * NonCancellable lets the release and clearing finish even if the caller is cancelled while
     * waiting for the lock.
     */
    suspend fun reset() = withContext(NonCancellable) {
        lock.withLock {
            language.release(previous)
            previous = null
            textLines = null
            text = ""
            lineStarts = IntArray(1)
        }
    }

    /**
     * Operator and Punctuation share one style, and diagnostic types use theme.code colours.
     */
    fun styleForToken(type: TokenType): SpanStyle = when (type) {
        TokenType.Comment -> theme.comment
        TokenType.Keyword -> theme.keyword
        TokenType.Operator -> theme.punctuation
        TokenType.Punctuation -> theme.punctuation
        TokenType.Literal -> theme.literal
        TokenType.Meta -> theme.meta
        TokenType.Declaration -> theme.declaration
        TokenType.Usage -> theme.usage
        TokenType.Namespace -> theme.namespace
        TokenType.Error -> theme.code.error
        TokenType.Warning -> theme.code.warning
        TokenType.Info -> theme.code.info
    }
}
