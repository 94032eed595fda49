/*
 * Shows a tree as a flat LazyColumn. A background walk visits the roots, and the children of every
 * key in the state's expanded map, producing one row per item with its parent path and key.
 * Toggling an arrow changes the expanded map, which changes a key of the loadable and reruns the
 * walk, while the previous rows stay on screen. Along the way the walk records in the state which
 * expanded items turned out to be leaves, and the arrow is hidden for those. A right click loads
 * the item's menu in a coroutine and then opens it at the press position.
 */
package com.sellefen.widget.tree

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.sellefen.widget.App
import com.sellefen.widget.tool.loadable
import kotlinx.coroutines.launch

/**
 * Holds the item, its ancestors from the root down (excluding the item itself), and the
 * behaviour's key for that position. The key doubles as the LazyColumn item key.
 */
private class TreeRow<I>(val item: I, val parents: List<I>, val key: Any)

/**
 * A lazy tree: the arrow opens and closes an item, a click runs [TreeBehaviour.onClick], a right
 * click opens [TreeBehaviour.menu]. Items are shown by [itemView].
 */
@OptIn(ExperimentalComposeUiApi::class, ExperimentalFoundationApi::class)
@Composable
fun <A : App, I> LazyTreeView(
    app: A,
    behaviour: TreeBehaviour<A, I>,
    state: SimpleDefaultTreeStateSnapshot<A, I, *>,
    modifier: Modifier = Modifier,
    itemView: @Composable (item: I, parents: List<I>, app: A) -> Unit,
) {
    /**
     * Passed as a loadable key, so any change in this value reruns the walk.
     */
    val checksum = app.modelChecksum
    /**
     * A copy of the keys. The loadable compares it with equals, so opening or closing any item
     * restarts the walk. The walk reads this fixed set and not the live map.
     */
    val expanded = state.expanded.keys.toSet()
    /**
     * rows is null until the first walk finishes and then keeps the last result while a new walk
     * runs.
     */
    val rows by loadable("Tree", app, behaviour, checksum, expanded) {
        val result = mutableListOf<TreeRow<I>>()
        // Depth-first, with each parent placed before its children. For example, roots [a, b] with
        // a expanded and a's children [c] give the rows a, c, b.
        suspend fun add(items: List<I>, parents: List<I>) {
            for (item in items) {
                val key = behaviour.key(item, parents)
                result += TreeRow(item, parents, key)
                if (key in expanded) {
                    val children = behaviour.children(item, parents, app)
                    // Children are only fetched for expanded items, so an item with no children
                    // keeps its arrow until it is first opened. A null or empty list then marks it
                    // as a leaf.
                    if (children.isNullOrEmpty()) state.leaves[key] = true
                    else {
                        // An item that was a leaf but now has children loses its leaf mark, so its
                        // arrow returns.
                        state.leaves.remove(key)
                        add(children, parents + listOf(item))
                    }
                }
            }
        }
        add(behaviour.roots(app), emptyList())
        // Only the first row per key is kept, because LazyColumn rejects duplicate item keys.
        result.distinctBy { it.key }
    }
    /**
     * Uses the state's scroll object when it is a LazyListState. Otherwise a remembered state is
     * used, and that one is not written back to the state.
     */
    val listState = state.vscroll.value as? LazyListState ?: rememberLazyListState()
    val scope = rememberCoroutineScope()
    /**
     * One text height in dp per nesting level, also used as the arrow box size: 14f gives 14.dp,
     * so an item at depth 2 is indented 28.dp.
     */
    val indent = app.theme.textHeight.dp
    Box(modifier) {
        LazyColumn(state = listState) {
            items(rows.orEmpty(), key = { it.key }) { row ->
                val menuState = remember { ContextMenuState() }
                // Each row keeps its own menu entries; they are filled only when a right click
                // happens.
                var menu by remember { mutableStateOf(emptyList<ContextMenuItem>()) }
                Box(
                    Modifier.fillMaxWidth().onPointerEvent(PointerEventType.Press) { event ->
                        if (event.buttons.isSecondaryPressed) {
                            // The press position relative to this row's box, which is where the
                            // menu opens.
                            val position = event.changes.first().position
                            // behaviour.menu suspends, so it runs in a coroutine. An empty result
                            // leaves the menu closed.
                            scope.launch {
                                menu = behaviour.menu(row.item, row.parents, app)
                                if (menu.isNotEmpty()) menuState.status = ContextMenuState.Status.Open(Rect(position, 0f))
                            }
                        }
                    }
                ) {
                    Row(Modifier.padding(start = indent * row.parents.size), verticalAlignment = Alignment.CenterVertically) {
                        // An arrow appears only for items the state accepts and that are not known
                        // leaves.
                        val expandable = state.accepted(row.item) && state.leaves[row.key] != true
                        // Toggling changes the expanded map, which changes expanded on the next
                        // composition and triggers a new walk.
                        Box(Modifier.size(indent).then(if (expandable) Modifier.clickable { state.toggle(row.key) } else Modifier)) {
                            if (expandable) {
                                Icon(if (state.isExpanded(row.key)) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight, "Open")
                            }
                        }
                        // onClick suspends, so it is launched in the composition's coroutine
                        // scope.
                        Box(Modifier.clickable { scope.launch { behaviour.onClick(row.item, app) } }) {
                            itemView(row.item, row.parents, app)
                        }
                    }
                    // The lambda reads menu each time it is invoked, so the menu shows the entries
                    // loaded by the last right click.
                    LocalContextMenuRepresentation.current.Representation(menuState) { menu }
                }
            }
        }
        // The scrollbar shares the list's state, so the two always scroll together.
        VerticalScrollbar(rememberScrollbarAdapter(listState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
