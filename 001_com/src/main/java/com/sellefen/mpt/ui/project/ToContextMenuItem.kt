/*
 * Converts the menu model's elements into context-menu library entries for one selected item. Each
 * element maps to a list, so separators, services that cannot apply and unknown kinds can give
 * zero or one entries. Groups recurse into their children with the same item and app. Clicks are
 * handed to the app as operation launches or service launches.
 */
package com.sellefen.mpt.ui.project

import androidx.compose.foundation.ContextMenuItem
import com.dzirbel.contextmenu.ContextMenuDivider
import com.dzirbel.contextmenu.ContextMenuGroup
import com.dzirbel.contextmenu.ContextMenuIcon
import com.dzirbel.contextmenu.MaterialContextMenuItem
import com.sellefen.mpt.ui.listChildren
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.service.extensions
import com.sellefen.widget.icon.painter
import kotlinx.coroutines.runBlocking
import mui.FileElement
import mui.Item
import mui.Menu
import mui.MenuAction
import mui.MenuDynamic
import mui.MenuElement
import mui.MenuSeparator
import mui.MenuService
import mui.PathItem
import mui.ProjectItem
import okio.Path

/**
 * Gives an empty icon when the path is null or no painter is produced for it.
 */
fun toMenuIcon(path: Path?, app: MuiApp): ContextMenuIcon {
    val embeddedIcon = path?.let { painter(it, app) }
    return embeddedIcon?.let { painter ->
        ContextMenuIcon.OfPainter(painter)
    } ?: {
        ContextMenuIcon.Empty
    }()
}

fun MenuElement.toContextMenuItem(item: Item, app: MuiApp): List<ContextMenuItem> {
    return when (this) {
        is Menu -> listOf(
            element = ContextMenuGroup(
                label = this.label,
                items = { this.children.flatMap { it.toContextMenuItem(item, app) } },
            )
        )

        is MenuDynamic -> {
            // A Menu converts its children lazily inside the items lambda. Here the children are
            // fetched up front when this element is converted, and the calling thread is blocked
            // until they arrive.
            val children = runBlocking { listChildren(this@toContextMenuItem.children, app) }
            listOf(
                ContextMenuGroup(
                    label = this.label,
                    items = { children.flatMap { it.toContextMenuItem(item, app) } },
                )
            )
        }

        is MenuAction -> {
            listOf(
                MaterialContextMenuItem(
                    label = this.label,
                    onClick = { app.launchOperation(this.op) },
                    curatedIcon = toMenuIcon(this.icon, app)
                )
            )
        }

        is MenuSeparator -> listOf(ContextMenuDivider)

        is MenuService -> {
            // Only path items and project items that wrap a file element supply a path. For any
            // other item, the service entry is left out and an empty list is returned.
            val path =
                when (item) {
                    is PathItem -> item.path
                    is ProjectItem -> (item.element as? FileElement)?.path
                    else -> null
                }

            path?.let {
                listOf(
                    MaterialContextMenuItem(
                        label = this.service.presentation.label,
                        onClick = {
                            app.launchService(this.service, path.source(this.service.source.extensions))
                        },
                        curatedIcon = toMenuIcon(this.service.presentation.icon, app)
                    )
                )
            } ?: listOf()
        }

        else -> emptyList()
    }
}
