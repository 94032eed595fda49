/*
 * Handles one pointer gesture in the code view. It focuses the editor and turns the press point
 * into a text position, then sets the caret or selection and keeps extending it while the pointer
 * stays down.
 */
package com.sellefen.mpt.ui.model.code

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.text.TextLayoutResult

import java.util.HashMap

internal suspend fun AwaitPointerEventScope.handleTapSelection(
    focusRequester: FocusRequester,
    state: CodeState,
    listState: LazyListState,
    layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
) {
    val down = awaitFirstDown()
    focusRequester.requestFocus()
    // A press that maps to no position ends the gesture with focus requested but the selection
    // unchanged.
    val start = positionAt(listState, layouts, gutterPx, down.position) ?: return
    val extend = currentEvent.keyboardModifiers.isShiftPressed
    // Double click selects a word, triple click a line.
    when (clickCount(down.uptimeMillis)) {
        2 -> state.selectWordAt(start)
        3 -> state.selectLineAt(start)
        else -> state.moveTo(start, extend)
    }
    // Extend the selection while the pointer is dragged.
    while (true) {
        // The loop ends when the pointer lifts or an event has no changes; moves that map to no
        // position are skipped but still consumed.
        val change = awaitPointerEvent().changes.firstOrNull() ?: break
        if (!change.pressed) break
        positionAt(listState, layouts, gutterPx, change.position)?.let {
            state.moveTo(it, true)
        }
        change.consume()
    }
}
