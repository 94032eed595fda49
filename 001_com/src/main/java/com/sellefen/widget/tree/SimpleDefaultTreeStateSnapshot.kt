package com.sellefen.widget.tree

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import com.sellefen.widget.App

/**
 * The state of a tree view: which items are open, and its scroll state. Only items [accepted]
 * can be opened.
 */
class SimpleDefaultTreeStateSnapshot<A : App, I, S : ScrollableState>(
    val behaviour: TreeBehaviour<A, I>,
    val vscroll: MutableState<S>,
    val accepted: (I) -> Boolean = { true },
) {
    /** Keys of the open items. */
    internal val expanded = mutableStateMapOf<Any, Boolean>()

    /** Keys of the items found to have no children. */
    internal val leaves = mutableStateMapOf<Any, Boolean>()

    fun isExpanded(key: Any): Boolean = expanded[key] == true

    fun toggle(key: Any) {
        if (isExpanded(key)) expanded.remove(key) else expanded[key] = true
    }
}
