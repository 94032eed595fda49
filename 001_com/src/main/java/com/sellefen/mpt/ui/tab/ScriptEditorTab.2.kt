/*
 * Adds a run view to the text editor: it finds the app's runs whose unit path matches this
 * script's path and shows them below the editor in a vertical split. The last matching ScriptRun
 * is loaded through loadable, keyed on app.checksum(). That run feeds the Logs tab, the Errors tab
 * and View. View puts the inherited editor in pane 0 and, when a run exists, a control row and the
 * status tabs in pane 1, with a floating play button over both panes. updateScriptRun creates a
 * new run only when the code or the services timestamp differs from the last run.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.unit.dp
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.Play
import com.composables.icons.fontawesome.solid.Times
import com.sellefen.mpt.model.mptUnit
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.ScrollableStatusLog
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.util.ExceptionView
import com.sellefen.mpt.ui.util.ParsingErrorView
import com.sellefen.mpt.ui.view.RunStatusView
import com.sellefen.mpt.ui.view.RunStepText
import com.sellefen.mpt.ui.view.StatusTimeView
import com.sellefen.mpt.ui.view.text.ScrollableTextContent
import com.sellefen.parser.Severity
import com.sellefen.widget.split.SplitLayout
import com.sellefen.widget.split.SplitLayoutState
import com.sellefen.widget.tab.ClassicTabs
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.Tabs
import com.sellefen.widget.tab.mutableTabs
import com.sellefen.widget.tool.loadable
import okio.Path.Companion.toPath
import mui.Item

/**
 * Passes the editor model and the optional item straight to TextEditorTab. The tab objects below
 * are created once per instance, so their scroll states last as long as this editor tab.
 */
class ScriptEditorTab(
    model: TextEditorModel,
    item: Item? = null
) : TextEditorTab(
    model,
    item
) {
    /**
     * Holds its own LazyListState in the field, so the log scroll position is kept across
     * recompositions. The content reloads the last matching run and renders nothing while that run
     * is still null.
     */
    private val logsTabs: Tab<MuiApp> = basicTab(
        "Logs",
        "<fontawesome>/Solid/Stream".toPath(),
        verticalState = LazyListState(),
        content = { state: LazyListState, _: Tabs<MuiApp>, app: MuiApp ->
            val run by loadable(
                "Script Run for ${model.path}",
                app,
                app.checksum()
            ) {
                scriptRun(app)
            }
            run?.let {
                ScrollableStatusLog(state, it.status, app)
            }
        }
    )

    /**
     * Visible only when the run from latestScriptRun has an exception or at least one Severe parse
     * error. For example, a run with two Warning parse errors and no exceptions counts 0 and stays
     * hidden. The check uses the non-suspending lookup over app.scriptRuns.
     */
    private val errorsTabs: Tab<MuiApp> = basicTab(
        "Errors",
        "<fontawesome>/Solid/ExclamationTriangle".toPath(),
        visible = { app: MuiApp ->
            val run = latestScriptRun(app)
            run?.status?.exceptions?.isNotEmpty() == true || (run?.parsed?.errors?.count { it.severity == Severity.Severe } ?: 0) > 0
        },
        verticalState = ScrollState(0),
        content = { state: ScrollState, _: Tabs<MuiApp>, app: MuiApp ->
            val run by loadable(
                "Script Run for ${model.path}",
                app,
                app.checksum()
            ) {
                scriptRun(app)
            }
            run?.let {
                ScrollableTextContent(
                    stateVertical = state
                ) {
                    // Every parse error is listed, whatever its severity, followed by the
                    // exceptions. Warnings therefore appear here once the tab is visible, even
                    // though warnings alone do not make it visible.
                    it.parsed?.errors?.forEach { error ->
                        ParsingErrorView(error, app)
                    }
                    it.status.exceptions.forEach { exception ->
                        ExceptionView(exception, app)
                    }
                }
            }
        }
    )

    /**
     * Errors comes first and Logs second. View shows this collection and switches its active tab
     * when the active one is not visible.
     */
    private val statusTabs = mutableTabs(
        listOf(
            errorsTabs,
            logsTabs,
        )
    )

    /**
     * Returns every run whose unit path equals model.path, in the order getRuns gives them. It
     * returns an empty list when none match.
     */
    suspend fun allScriptRuns(
        app: MuiApp,
    ): List<ScriptRun> {
        val runs = app.getRuns()
        val scriptRuns = runs.filterIsInstance<ScriptRun>()
        return scriptRuns
            .filter { run ->
                run.unit.path == model.path
            }
    }

    /**
     * Picks the last match in getRuns order, or null if no run has this path. The loadable blocks
     * in this class all call this function.
     */
    suspend fun scriptRun(
        app: MuiApp,
    ): ScriptRun? {
        val runs = app.getRuns()
        val scriptRuns = runs.filterIsInstance<ScriptRun>()
        return scriptRuns
            .lastOrNull { run ->
                run.unit.path == model.path
            }
    }

    /**
     * Uses the same path match as scriptRun but reads app.scriptRuns directly without suspending,
     * so the Errors visibility lambda can call it.
     */
    fun latestScriptRun(
        app: MuiApp,
    ): ScriptRun? {
        val scriptRuns = app.scriptRuns
        return scriptRuns
            .lastOrNull { run ->
                run.unit.path == model.path
            }
    }

    suspend fun updateScriptRun(
        app: MuiApp,
    ): ScriptRun {
        // Falls back to the path "<script>" when the tab has no path of its own.
        val path = path ?: "<script>".toPath()
        val newRun = mptUnit(
            path,
            model.code.code
        )
        val actualRun = scriptRun(app)
        // A new ScriptRun is built when there is no earlier run, when the services timestamp has
        // changed, or when the text differs from the last run. Otherwise the existing run is
        // returned. For example, unchanged text under the same timestamp gives back the old run
        // object.
        return if (actualRun == null || actualRun.mptTimestamp != app.services.timestamp || actualRun.unit.content != newRun.content) {
            ScriptRun(
                app,
                newRun
            )
        } else actualRun
    }

    fun getLogsTabs(): Tab<MuiApp> {
        return logsTabs
    }

    fun getErrorsTabs(): Tab<MuiApp> {
        return errorsTabs
    }

    fun getStatusTabs(): Tabs<MuiApp> {
        return statusTabs
    }

    fun hasLogs(
        run: ScriptRun
    ): Boolean {
        // A run with only Warning parse errors and an empty log returns false, so View then shows
        // the control row without the status tab strip.
        return run.status.log.isNotEmpty() || run.status.exceptions.isNotEmpty() || (run.parsed?.errors?.count { it.severity == Severity.Severe } ?: 0) > 0
    }

    @Composable
    fun ScriptControl(
        run: ScriptRun,
        app: MuiApp
    ) {
        // The status time sits on the left and the weighted spacer pushes everything else to the
        // right end. The step text and status view appear only while run.running is true.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    end = 10.dp
                ),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusTimeView(
                run,
                app
            )
            Spacer(Modifier.weight(1f))
            if (run.running) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RunStepText(run, app)
                    RunStatusView(
                        run,
                        app
                    )
                }
            }
            // The background shape draws an oval over the box's full size, giving the close icon a
            // round backdrop.
            Box(
                modifier = Modifier
                    .requiredWidth(IntrinsicSize.Max)
                    .background(
                        app.theme.colors.backgroundMedium,
                        shape = GenericShape { size, _ ->
                            addOval(size.toRect())
                        }
                    )
            ) {
                // The icon is 1.6 times the theme text height; a textHeight of 12 gives 19.2dp,
                // with 2dp of that taken as padding.
                Icon(
                    imageVector = FontAwesome.Solid.Times,
                    contentDescription = "Close",
                    modifier = Modifier
                        .size(app.theme.textHeight.dp * 1.6f)
                        .padding(2.dp)
                        .clickable {
                            // The click callback only launches the removal on the app, so the
                            // handler returns at once.
                            app.launch {
                                removeScriptRuns(app)
                            }
                        }
                )
            }
        }
    }

    @Composable
    override fun View(
        tabs: MutableTabs<MuiApp>,
        app: MuiApp
    ) {
        // Called before the run is loaded, on every composition of the view.
        WatchModelContent(app)
        // Keeps the State object itself, not just its value, because updateScriptPaneCount takes
        // the state rather than the current run.
        val scriptRunState = loadable(
            "Script Run for ${model.path}",
            app,
            app.checksum()
        ) {
            scriptRun(app)
        }
        val scriptRun by scriptRunState
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // Because this is remembered and saved, the pane count (1 without a run, 2 with one)
            // is chosen only on first composition. Later changes to the run go through
            // updateScriptPaneCount below.
            val splitState = rememberSaveable {
                SplitLayoutState(
                    Orientation.Vertical,
                    if (scriptRun == null) {
                        1
                    } else {
                        2
                    },
                    listOf(0.85f)
                )
            }
            // Restarts whenever the loaded run value changes, so the pane count follows the run
            // after first composition.
            LaunchedEffect(scriptRun) {
                updateScriptPaneCount(
                    splitState,
                    scriptRunState
                )
            }

            SplitLayout(
                app.theme,
                splitState,
                Modifier.fillMaxSize()
            ) { index ->
                key(model) {
                    // Pane indexes come from splitState. Index 0 is the inherited editor view, and
                    // index 1 is the run view.
                    when (index) {
                        0 -> {
                            super.View(tabs, app)
                        }
                        1 -> {
                            // Pane 1 renders nothing while the run is null, for example before the
                            // first load completes.
                            scriptRun?.let { run ->
                                Column {
                                    ScriptControl(run, app)
                                    if (hasLogs(run)) {
                                        // The first visible pane is shown when the active one is hidden (no errors).
                                        val shown = statusTabs.tabs.filter { it.visible(app) }
                                        LaunchedEffect(shown) { if (statusTabs.active !in shown) shown.firstOrNull()?.let { statusTabs.activate(it, app) } }
                                        ClassicTabs(
                                            app,
                                            statusTabs
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Placed after SplitLayout in the Box and aligned to the top end, so it overlays the
            // editor pane at a fixed 30dp size.
            Button(
                onClick = {
                    app.launch {
                        // Runs the editor's current text, while the icon in ScriptControl removes
                        // the runs and so closes the run view.
                        runUpdatedScript(app)
                    }
                },
                modifier = Modifier
                    .padding(
                        top = 10.dp,
                        end = 20.dp
                    )
                    .size(30.dp)
                    .align(Alignment.TopEnd),
                colors = app.theme.colors.primaryButton(),
                contentPadding = PaddingValues(5.dp)
            ) {
                Icon(
                    imageVector = FontAwesome.Solid.Play,
                    contentDescription = "Run script"
                )
            }
        }
    }
}
