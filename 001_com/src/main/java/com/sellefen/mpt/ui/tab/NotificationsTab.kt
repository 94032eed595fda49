/*
 * Shows the app's notifications as a scrollable, selectable list, topped by a memory-usage line
 * and an "Automatic scroll" toggle. Opening the tab marks the current notifications as seen. The
 * list reads the notifications each time it is drawn, hides those below the configured level and
 * drops repeated ids. Three effects work together on scrolling: one resets the scroll position
 * when the list becomes empty, one follows new items while automatic scroll is on, and one turns
 * automatic scroll off once a scroll starts. The scroll state is held on the singleton object, so
 * it is kept between recompositions.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.rememberScrollbarAdapter as rememberScrollbarAdapter2
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.TextAttribute
import com.sellefen.mpt.exe.buildFormat
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.notificationView
import com.sellefen.mpt.ui.util.lazyListHorizontalScroll
import com.sellefen.mpt.ui.util.rememberLazyListHorizontalScroll
import com.sellefen.ui.mpt.getAnnotated
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.Tabs
import okio.Path.Companion.toPath

object NotificationsTab : Tab<MuiApp> {

    override val uuid = newUuid("NotificationsTab")
    /**
     * Held on the object so the position is kept between recompositions; the follow effect, the
     * scroll-watching effect and the vertical scrollbar all share it.
     */
    override val verticalState = LazyListState()

    /**
     * Observable state, so flipping it recolours the button and restarts the follow effect.
     */
    private var automaticScroll by mutableStateOf(true)
    /**
     * Highest item count already scrolled to. It is a plain field, so changing it causes no
     * recomposition.
     */
    private var lastScrollTo = 0

    override fun name(app: MuiApp) = "Notifications"
    override fun icon(app: MuiApp) = "<fontawesome>/Solid/InfoCircle".toPath()
    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit = { it.close(this) }
    /**
     * lastOrNull leaves the last seen notification null when the list is empty.
     */
    override fun onActivate(tabs: Tabs<MuiApp>, app: MuiApp) {
        app.notificationsSeen = true
        app.lastSeenNotification = app.notifications.lastOrNull()
    }


    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        Column {
            Row(
                modifier = Modifier
                    .background(app.theme.colors.background)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Memory is read again only when the checksum or the notification list changes,
                // not on every frame. Integer division truncates: 1.5 MiB becomes 1.
                val (total, free) = rememberSaveable(app.checksum(), app.notifications) {
                    val mb = 1024 * 1024
                    Runtime.getRuntime().totalMemory() / mb to Runtime.getRuntime().freeMemory() / mb
                }
                Text(
                    getAnnotated(
                        buildFormat {
                            // The used figure is total minus free, both already rounded down to
                            // whole MiB, so it can be off by one.
                            append("${total - free}", TextAttribute.Bold)
                            append(" used Mb over $total Mb available.")
                        }
                    ),
                    style = app.theme.text,
                )
                Spacer(Modifier.weight(1f))
                Button(
                    modifier = Modifier.height(app.theme.textHeight.dp * 2.4f),
                    shape = RoundedCornerShape(5.dp),
                    colors = if (automaticScroll) app.theme.colors.primaryButton() else app.theme.colors.offButton(),
                    onClick = {
                        automaticScroll = !automaticScroll
                    },
                ) {
                    Text("Automatic scroll", style = app.theme.text)
                }
            }

            Box(modifier = Modifier.fillMaxSize()) {
                val horizontalScroll = rememberLazyListHorizontalScroll()

                val cleared = app.notifications.isEmpty()
                // Keyed on emptiness, so the effect runs only when the list switches between empty
                // and non-empty. Resetting lastScrollTo to 0 lets a refilled list be followed from
                // the start.
                LaunchedEffect(cleared) {
                    if (cleared) {
                        horizontalScroll.reset()
                        lastScrollTo = 0
                    }
                }
                // A restart cancels the previous collection. When the toggle is off, the effect
                // returns at once, so nothing follows new items.
                LaunchedEffect(automaticScroll, verticalState) {
                    if (!automaticScroll) return@LaunchedEffect
                    snapshotFlow { verticalState.layoutInfo.totalItemsCount }
                        .collect {
                            // With lastScrollTo at 5 and the count rising to 7, it scrolls to item
                            // 7 and stores 7. A later count of 7 or less scrolls nowhere.
                            if (lastScrollTo < it) {
                                verticalState.scrollToItem(it)
                                lastScrollTo = it
                            }
                        }
                }
                LaunchedEffect(verticalState) {
                    // Any scroll in progress switches automatic scroll off; the user has to press
                    // the button to turn it back on.
                    snapshotFlow { verticalState.isScrollInProgress }
                        .collect {
                            if (it) automaticScroll = false
                        }
                }

                SelectionContainer {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().lazyListHorizontalScroll(horizontalScroll),
                        state = verticalState,
                    ) {
                        // Keeps only notifications whose severity is at least the configured
                        // level, so with level 2, severities 2 and 3 show and 1 is hidden.
                        // distinctBy then keeps the first notification for each id.
                        app.notifications
                            .filter { app.settings.view.notificationLevel <= it.level.severity }
                            .distinctBy { it.id }
                            .forEach { notificationView(it, app, horizontalScroll) }
                    }
                }
                VerticalScrollbar(
                    adapter = rememberScrollbarAdapter2(verticalState),
                    modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                )
                // The end padding keeps this bar from running under the vertical scrollbar at the
                // right edge.
                HorizontalScrollbar(
                    adapter = horizontalScroll,
                    modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp),
                )
            }
        }
    }
}
