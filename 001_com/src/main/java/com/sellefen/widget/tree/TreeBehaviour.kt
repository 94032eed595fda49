package com.sellefen.widget.tree

import androidx.compose.foundation.ContextMenuItem
import com.sellefen.widget.App

/** What a tree of items [I] shows and does. */
interface TreeBehaviour<A : App, I> {
    suspend fun roots(app: A): List<I>

    /** Identifies the item at this place of the tree. */
    fun key(item: I, parents: List<I>): Any = parents + listOf(item)

    /** The children of [item], null for a leaf. */
    suspend fun children(item: I, parents: List<I>, app: A): List<I>?

    suspend fun onClick(item: I, app: A) {}

    /** The entries of the item's right-click menu. */
    suspend fun menu(item: I, parents: List<I>, app: A): List<ContextMenuItem> = emptyList()
}
