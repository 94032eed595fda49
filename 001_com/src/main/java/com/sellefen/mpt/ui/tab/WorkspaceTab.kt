/*
 * Shows one workspace tab whose tree roots come from running the operations the app's services
 * list under the tab's name, turned into items. The tree state pairs that behaviour with the tab's
 * scroll state, and View draws each item with ItemView.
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

import java.util.UUID

import mui.toItem

import okio.Path
import okio.Path.Companion.toPath

object WorkspaceTab : Tab<MuiApp> {
    override val uuid: UUID = newUuid("WorkspaceTab")

    override val verticalState = LazyListState()

    override fun name(app: MuiApp) = "Workspace"

    /**
     * The lambda runs with the app as receiver, so roots are fetched again on each call under the
     * name "Workspace".
     */
    var behaviour = ItemTreeBehaviour(rootsLambda = { val app = this
        val roots = app.services.treeRootsFor(name(app))
            return@ItemTreeBehaviour if (roots.isEmpty()) {
                // With no roots the tree is empty and no execution context is created.
                listOf()
            } else {
                val ctx = app.services.createExecutionContext(app)

                try {
                    roots
                        .map {
                            // Each root's operation runs in the shared context at the stack's
                            // current node with no values.
                            it._operation
                                .runWithValues(ctx, ctx.stack.currentNode, listOf())
                        }.map {
                            it.toItem()
                        }
                } catch (e: Throwable) {
                    // A failure in any root drops the whole tree: the error goes to the app, the
                    // context is closed and no roots are shown.
                    app.handleError(e)
                    ctx.close()
                    listOf()
                }
            }
    })

    val state = SimpleDefaultTreeStateSnapshot(
        behaviour,
        mutableStateOf(verticalState)
    )

    override fun icon(app: MuiApp): Path = "<fontawesome>/Solid/ProjectDiagram".toPath()

    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? {
        // Without an open files tab no close action is returned.
        return if (app.filesTabIsOpen) {
            { it.close(this) }
        } else {
            null
        }
    }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        LazyTreeView(
            app,
            behaviour,
            state
        ) { item, path, itemApp ->
            ItemView(item, path, itemApp)
        }
    }
}
