/*
 * Classifies characters by kind, and remaps styled spans from an old text onto a new one using the
 * single edit that editBetween finds.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

internal val Char.kind: CharKind
    get() = when {
        // Underscore counts as a word character, so snake_case names form one word.
        this.isLetterOrDigit() || this == '_' -> CharKind.Word
        this.isWhitespace() -> CharKind.Space
        else -> CharKind.Symbol
    }

fun shiftSpans(
    oldText: String,
    newText: String,
    spans: List<AnnotatedString.Range<SpanStyle>>,
): List<AnnotatedString.Range<SpanStyle>> {
    val edit = editBetween(oldText, newText) ?: return spans
    val delta = edit.newEnd - edit.oldEnd
    // Offsets inside the replaced region collapse to the edit start.
    fun map(o: Int) = when {
        o <= edit.start -> o
        o >= edit.oldEnd -> o + delta
        else -> edit.start
    }
    return spans.mapNotNull { span ->
        val s = map(span.start)
        val e = map(span.end)
        // A span lying wholly inside the replaced region maps to zero length and is dropped; for
        // example, with start 2, oldEnd 5 and newEnd 3, span 3..4 becomes 2..2.
        if (s < e) AnnotatedString.Range(span.item, s, e) else null
    }
}
