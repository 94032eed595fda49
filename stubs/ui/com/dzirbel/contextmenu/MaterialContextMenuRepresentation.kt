// Stub: a small replacement for io.github.dzirbel's compose material context menu (com.dzirbel.contextmenu, not served
// by the registry), with only the members the project calls: a Material styled ContextMenuRepresentation (dividers,
// nested groups, items with icons) and the text context menu built on it.
package com.dzirbel.contextmenu

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.foundation.text.TextContextMenuArea
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.window.rememberPopupPositionProviderAtPosition

/** Shows the menu at the pointer while [ContextMenuState.status] is open; any chosen item closes it. */
@OptIn(ExperimentalComposeUiApi::class)
class MaterialContextMenuRepresentation(private val params: ContextMenuParams) : ContextMenuRepresentation {
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val status = state.status
        if (status is ContextMenuState.Status.Open) {
            val close = { state.status = ContextMenuState.Status.Closed }
            MenuPopup(params, rememberPopupPositionProviderAtPosition(status.rect.topLeft), close, close, items)
        }
    }
}

/** The text field menu: cut, copy, paste and select all, disabled ones greyed out, as Compose's default offers. */
@OptIn(ExperimentalFoundationApi::class)
object MaterialTextContextMenu : TextContextMenu {
    @Composable
    override fun Area(textManager: TextContextMenu.TextManager, state: ContextMenuState, content: @Composable () -> Unit) {
        val localization = LocalLocalization.current
        val items = {
            listOfNotNull(
                textManager.cut?.let { MaterialContextMenuItem(localization.cut, it.execute, enabled = it.enabled) },
                textManager.copy?.let { MaterialContextMenuItem(localization.copy, it.execute, enabled = it.enabled) },
                textManager.paste?.let { MaterialContextMenuItem(localization.paste, it.execute, enabled = it.enabled) },
                textManager.selectAll?.let { MaterialContextMenuItem(localization.selectAll, it.execute, enabled = it.enabled) },
            )
        }
        TextContextMenuArea(textManager, items, state, content)
    }
}

/**
 * One menu level. [onDismissRequest] closes this level, [closeMenu] the whole menu. The items are read once per
 * opening.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MenuPopup(
    params: ContextMenuParams,
    positionProvider: PopupPositionProvider,
    onDismissRequest: () -> Unit,
    closeMenu: () -> Unit,
    items: () -> List<ContextMenuItem>,
) {
    val resolved = remember { items() }
    if (resolved.isEmpty()) {
        LaunchedEffect(Unit) { onDismissRequest() }
        return
    }
    var hovered by remember { mutableIntStateOf(-1) }
    var openGroup by remember { mutableIntStateOf(-1) }
    val m = params.measurements
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true),
        onKeyEvent = {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) {
                closeMenu()
                true
            } else false
        },
    ) {
        Surface(shape = RoundedCornerShape(4.dp), elevation = 8.dp, color = params.colors.surface, contentColor = params.colors.text) {
            Column(Modifier.verticalScroll(rememberScrollState()).width(IntrinsicSize.Max).widthIn(min = 112.dp).padding(vertical = 4.dp)) {
                resolved.forEachIndexed { index, item ->
                    if (item is ContextMenuDivider) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(params.colors.divider))
                        return@forEachIndexed
                    }
                    val row = Modifier.fillMaxWidth().height(m.itemHeight)
                        .onPointerEvent(PointerEventType.Enter) {
                            hovered = index
                            openGroup = if (item is ContextMenuGroup) index else -1
                        }
                        .onPointerEvent(PointerEventType.Exit) { if (hovered == index) hovered = -1 }
                    if (item is ContextMenuGroup) {
                        Box {
                            Row(
                                row.clickable { openGroup = if (openGroup == index) -1 else index }.padding(m.itemPadding),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Spacer(Modifier.width(m.iconSize + m.iconPadding))
                                Text(item.label, Modifier.weight(1f), params.colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(m.iconSize), params.colors.icon)
                            }
                            if (openGroup == index) {
                                MenuPopup(
                                    params,
                                    SubmenuPositionProvider,
                                    // A click on the group's own row only closes the submenu; elsewhere it closes the menu.
                                    { openGroup = -1; if (hovered != index) onDismissRequest() },
                                    closeMenu,
                                    item.items,
                                )
                            }
                        }
                    } else {
                        Row(
                            row.clickable(enabled = item.enabled) { closeMenu(); item.onClick() }.padding(m.itemPadding),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            (item as? MaterialContextMenuItem)?.curatedIcon?.IconContent(params)
                                ?: Spacer(Modifier.width(m.iconSize))
                            Spacer(Modifier.width(m.iconPadding))
                            Text(
                                item.label,
                                color = if (item.enabled) params.colors.text else params.colors.text.copy(alpha = 0.38f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Places a submenu beside its group's row: to the right if it fits in the window, else to the left. */
private object SubmenuPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = if (anchorBounds.right + popupContentSize.width <= windowSize.width) anchorBounds.right
        else (anchorBounds.left - popupContentSize.width).coerceAtLeast(0)
        val y = anchorBounds.top.coerceAtMost(windowSize.height - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
