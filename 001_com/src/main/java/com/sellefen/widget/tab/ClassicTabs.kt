/*
 * Draws a tab set as a scrollable row of headers above a body that fills the rest. `ClassicTabs`
 * adapts a `MutableTabs` to `TabsView`: it leaves out hidden tabs, activates a tab on a header
 * click and runs a tab's own close action against the set. `TabsView` marks the header equal to
 * `active` with the plain background and a primary-coloured underline. It shows a close icon only
 * when a close handler is given and the tab reports a close action.
 */
package com.sellefen.widget.tab

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellefen.widget.App
import com.sellefen.widget.icon.DrawIcon

/** The tab headers of [tabs] in a row, with the active tab's view (or the set's content) below. */
@Composable
fun <A : App> ClassicTabs(app: A, tabs: MutableTabs<A>) {
    // Only the list is filtered, so when the active tab is hidden no header is marked. A tab whose
    // close action is null has no close icon, so `onClose` is only reached for tabs that have one.
    TabsView(
        app, tabs.tabs.filter { it.visible(app) }, tabs.active, true,
        onSelect = { tabs.activate(it, app) },
        onClose = { tab -> tab.close(app)?.invoke(tabs) },
    ) {
        // The set's own content, when given, is shown whatever tab is active; otherwise the set's
        // selection draws the body.
        val content = tabs.content
        if (content != null) content() else tabs.selection.Content(app)
    }
}

/**
 * Without a header, or with no tabs, only the body is drawn.
 */
@Composable
internal fun <A : App> TabsView(
    app: A,
    tabs: List<Tab<A>>,
    active: Tab<A>?,
    header: Boolean,
    onSelect: ((Tab<A>) -> Unit)?,
    onClose: ((Tab<A>) -> Unit)?,
    body: @Composable () -> Unit,
) {
    val theme = app.theme
    Column(Modifier.fillMaxSize()) {
        if (header && tabs.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().background(theme.colors.backgroundMedium).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (tab in tabs) {
                    val selected = tab == active
                    // The active tab's header is scrolled into the row's view, e.g. a tab just opened at its end.
                    val requester = remember(tab) { BringIntoViewRequester() }
                    // The effect starts each time a tab becomes selected, since it leaves
                    // composition while the tab is not selected.
                    if (selected) LaunchedEffect(tab) { requester.bringIntoView() }
                    // Headers are clickable only when a select handler is given.
                    Column(
                        Modifier
                            .bringIntoViewRequester(requester)
                            .background(if (selected) theme.colors.background else theme.colors.backgroundMedium)
                            .then(if (onSelect != null) Modifier.clickable { onSelect(tab) } else Modifier)
                    ) {
                        Row(
                            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A tab without an icon shows only its name.
                            tab.icon(app)?.let { DrawIcon(it, app, Modifier.size(theme.textHeight.dp)) }
                            Text(tab.name(app), style = tab.textStyle(theme), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // `close(app)` is called here only to test whether the tab can be
                            // closed; the click hands the tab to `onClose`.
                            if (onClose != null && tab.close(app) != null) {
                                Icon(
                                    Icons.Filled.Close, "Close",
                                    Modifier.size(theme.textHeight.dp).clickable { onClose(tab) },
                                )
                            }
                        }
                        // A 2dp underline, in the primary colour only under the selected tab.
                        Box(
                            Modifier.fillMaxWidth().height(2.dp)
                                .background(if (selected) theme.colors.primary else theme.colors.backgroundMedium)
                        )
                    }
                }
            }
        }
        // The body takes all the space the header row leaves.
        Box(Modifier.fillMaxSize()) { body() }
    }
}
