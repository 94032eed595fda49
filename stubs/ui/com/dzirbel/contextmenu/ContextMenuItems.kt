// Stub: a small replacement for io.github.dzirbel's compose material context menu (com.dzirbel.contextmenu, not served
// by the registry), with only the members the project calls: the item kinds MaterialContextMenuRepresentation shows.
package com.dzirbel.contextmenu

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter

/** What a [MaterialContextMenuItem] shows before its label. */
interface ContextMenuIcon {
    @Composable
    fun IconContent(params: ContextMenuParams)

    /** An empty area of the icon size, so labels of items with and without icons line up. */
    object Empty : ContextMenuIcon {
        @Composable
        override fun IconContent(params: ContextMenuParams) {
            Box(Modifier.size(params.measurements.iconSize))
        }
    }

    class OfPainter(val painter: Painter) : ContextMenuIcon {
        @Composable
        override fun IconContent(params: ContextMenuParams) {
            Icon(painter, null, Modifier.size(params.measurements.iconSize), params.colors.icon)
        }
    }
}

/** An item with an icon; a click closes the menu and calls [onClick]. */
class MaterialContextMenuItem(
    label: String,
    onClick: () -> Unit,
    val curatedIcon: ContextMenuIcon = ContextMenuIcon.Empty,
    enabled: Boolean = true,
) : ContextMenuItem(label, enabled, onClick)

/** An item that opens the nested menu of [items]. */
class ContextMenuGroup(
    label: String,
    val items: () -> List<ContextMenuItem>,
) : ContextMenuItem(label, onClick = {})

/** A line between items. */
object ContextMenuDivider : ContextMenuItem("", onClick = {})
