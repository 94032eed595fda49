/*
 * Adapts Item objects to the generic TreeBehaviour for a MuiApp: the supplied lambda gives the
 * roots, app.services builds children and context menus, and a click opens the item as a tab.
 */
package com.sellefen.mpt.ui.model.item

import androidx.compose.foundation.ContextMenuItem
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.project.toContextMenuItem
import com.sellefen.widget.tree.TreeBehaviour
import mui.Item

class ItemTreeBehaviour(
    val useContributors: Boolean = true,
    val rootsLambda: suspend MuiApp.() -> List<Item>,
) : TreeBehaviour<MuiApp, Item> {

    override suspend fun roots(app: MuiApp): List<Item> =
        rootsLambda.invoke(app)

    /**
     * Joins the ancestor and item uuids with "/". For example, parents a and b with item c give
     * "a/b/c", so one item shown under two different parents gets two distinct keys.
     */
    override fun key(item: Item, parents: List<Item>): String =
        (parents + item).joinToString(separator = "/") { it.uuid }

    override suspend fun children(item: Item, parents: List<Item>, app: MuiApp): List<Item>? =
        app.services.buildItemChildren(app, parents, item, useContributors)

    override suspend fun onClick(item: Item, app: MuiApp) =
        app.openTab(item)

    override suspend fun menu(item: Item, parents: List<Item>, app: MuiApp): List<ContextMenuItem> =
        app.services.buildContextualMenuFromContributors(app, parents, item)
            .flatMap { it.toContextMenuItem(item = item, app = app) }
}
