/*
 * Shows the app's visible resource sets as a lazy tree in a singleton tab; the tree state pairs
 * the item-building behaviour with the tab's own scroll state, and View renders both.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.item.ItemTreeBehaviour
import com.sellefen.mpt.ui.model.item.ItemView
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tree.LazyTreeView
import com.sellefen.widget.tree.SimpleDefaultTreeStateSnapshot

import mui.PathItem

import okio.Path.Companion.toPath

/**
 * This [Tab] displays the resource sets of the [MuiApp] that are not hidden by its environment settings.
 */
object FilesTab : Tab<MuiApp> {

    override fun name(app: MuiApp) = "Files"

    override fun icon(app: MuiApp) = "<fontawesome>/Solid/FileArchive".toPath()

    override val uuid = newUuid("FilesTab")

    /**
     * Closing is offered only while the project tab is open; otherwise null is returned.
     */
    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? =
        if (app.projectTabIsOpen) { tabs -> tabs.close(this) } else null

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        LazyTreeView(app, behaviour, state, itemView = ::ItemView)
    }

    override val verticalState = LazyListState()

    val behaviour = ItemTreeBehaviour { val app = this
        // Drops keys listed as hidden, then labels each item by capitalising only the first letter
        // of the lowercased key, so "MAIN" becomes "Main".
        app.resourceSets.filterNot { (key) -> key in app.settings.environment.hiddenResourceSets }.map { (key, path) ->
            PathItem(path, newUuid(path.toString()).toString(),
                key.lowercase().replaceFirstChar { it.uppercase() })
        }
    }

    /**
     * Declared after behaviour and verticalState because object properties initialise in order.
     */
    val state = SimpleDefaultTreeStateSnapshot(behaviour, mutableStateOf(verticalState))
}
