/*
 * Shows one ServiceRun as a tab, split vertically into the run's content pane and, when
 * model.showLogs is set, a status-log pane. View refreshes the pane count from showLogs on every
 * composition and sends pane 0 to Content and pane 1 to Logs. Content fills a lazy column with
 * header, optional details, controls, any exceptions from a finished run and the service results,
 * with a scrollbar beside it. Both scroll states are fields of the tab, so each pane keeps its
 * position while the tab object lives.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.ScrollableStatusLog
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.util.ExceptionView
import com.sellefen.mpt.ui.view.ServiceRunControls
import com.sellefen.mpt.ui.view.ServiceRunDetailsView
import com.sellefen.mpt.ui.view.ServiceRunHeaderView
import com.sellefen.mpt.ui.view.lazyServiceResultView
import com.sellefen.widget.split.SplitLayout
import com.sellefen.widget.split.SplitLayoutState
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.Tabs
import mui.Item
import okio.Path
import java.util.UUID

class ServiceRunTab(override val model: ServiceRun, override val item: Item? = null) : Tab<MuiApp>, ModelTab {
    /**
     * Each tab gets its own uuid, which is also its key, so two tabs over the same run stay
     * distinct.
     */
    override val uuid: UUID = newUuid()
    override val key: Any = uuid
    override var path: Path? = null
        private set

    /**
     * The starting pane count matches showLogs; View sets it again later, so turning the flag on
     * or off adds or removes the log pane.
     */
    private val splitLayoutState = SplitLayoutState(
        Orientation.Vertical,
        if (model.showLogs) 2 else 1,
        listOf(0.9f),
    )

    override val verticalState = LazyListState()
    val logsVerticalState = LazyListState()

    override fun name(app: MuiApp) = model.title

    override fun icon(app: MuiApp) = model.service.presentation.icon

    /**
     * Inside the lambda `this` is the MutableTabs receiver, so the qualified this@ServiceRunTab is
     * what names the tab to close.
     */
    override fun close(app: MuiApp): MutableTabs<MuiApp>.() -> Unit = { close(this@ServiceRunTab) }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        splitLayoutState.paneCount = if (model.showLogs) 2 else 1

        SplitLayout(
            app.theme,
            splitLayoutState,
            Modifier.fillMaxSize(),
        ) {
            // Ties each pane's composition to the model instance.
            key(model) {
                when (it) {
                    0 -> Content(tabs, app)
                    1 -> Logs(app)
                }
            }
        }
    }

    @Composable
    fun Content(tabs: Tabs<MuiApp>, app: MuiApp) {
        Box(modifier = Modifier.padding(start = 4.dp).fillMaxWidth()) {
            LazyColumn(state = verticalState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // This only catches throws while the item list is being built, not while items
                // later compose. If lazyServiceResultView throws, the items already added stay and
                // one ExceptionView item follows them.
                try {
                    item {
                        ServiceRunHeaderView(model, app)
                    }
                    if (model.detailed) {
                        item {
                            ServiceRunDetailsView(model, app)
                        }
                    }
                    item {
                        ServiceRunControls(model, app)
                    }
                    item {
                        // All exceptions share one item and show only once the run has stopped.
                        if (!model.running && model.exceptions.isNotEmpty()) {
                            model.exceptions.forEach { exception ->
                                ExceptionView(exception, app)
                            }
                        }
                    }
                    // Adds its items straight into this list scope instead of inside one item.
                    lazyServiceResultView(model, app)
                } catch (e: Throwable) {
                    item {
                        ExceptionView(e, app)
                    }
                }
            }
            // Aligned to the end of the Box, it overlays the column and follows the same
            // verticalState.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(verticalState),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }

    @Composable
    fun Logs(app: MuiApp) {
        // Logs scroll with their own state, apart from the content pane.
        ScrollableStatusLog(
            logsVerticalState,
            model.status,
            app,
        )
    }
}
