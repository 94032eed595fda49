/*
 * A Compose tab that shows one test set run: a header with re-run and filter buttons, a status
 * row, and a lazy list of results grouped by module under foldable sticky headers, followed by a
 * row for the test now running. Snapshot state fields (model, detailedResult, foldedModules,
 * showPassed, showIgnored, automaticScroll) drive recomposition, so each button only flips a field
 * and the list is rebuilt from it. Detail rows for a result are emitted only while that result is
 * in detailedResult, which the details link in each row toggles. Two effects share verticalState
 * and lastScrollTo: one follows the end of the list as items arrive, the other turns that off when
 * the user scrolls away. updateTestRun swaps in a rebuilt model when the services timestamp no
 * longer matches the model's.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.composables.icons.codicons.ChevronDown
import com.composables.icons.codicons.ChevronRight
import com.composables.icons.codicons.Codicons
import com.composables.icons.fontawesome.FontAwesome
import com.composables.icons.fontawesome.solid.CheckCircle
import com.composables.icons.fontawesome.solid.QuestionCircle
import com.composables.icons.fontawesome.solid.TimesCircle
import com.composables.icons.fontawesome.solid.Vial
import com.composables.icons.fontawesome.solid.Vials
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.exe.test.FailedTest
import com.sellefen.mpt.exe.test.IgnoredTest
import com.sellefen.mpt.exe.test.PassedTest
import com.sellefen.mpt.exe.test.TestDescription
import com.sellefen.mpt.exe.test.TestResult
import com.sellefen.mpt.exe.test.getTestOperation
import com.sellefen.mpt.ui.dev.failedTestString
import com.sellefen.mpt.ui.dev.ignoredTestString
import com.sellefen.mpt.ui.dev.passedTestString
import com.sellefen.mpt.ui.dev.runningTestString
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.statusLog
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.util.LazyListHorizontalScroll
import com.sellefen.mpt.ui.util.lazyItemHorizontalScroll
import com.sellefen.mpt.ui.util.lazyListHorizontalScroll
import com.sellefen.mpt.ui.util.rememberLazyListHorizontalScroll
import com.sellefen.mpt.ui.util.ExceptionView
import com.sellefen.mpt.ui.view.RunStatusView
import com.sellefen.mpt.ui.view.RunStepText
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import mui.Item
import okio.Path
import okio.Path.Companion.toPath

/**
 * The model is held in snapshot state, so replacing it recomposes the view and restarts the
 * LaunchedEffect keyed on it.
 */
class TestSetRunTab(initModel: TestSetRun, override val item: Item? = null): Tab<MuiApp>, ModelTab {

    override val uuid = newUuid()
    override var model: TestSetRun by mutableStateOf(initModel)
    override var path: Path? = null
        private set

    /**
     * Results whose detail rows are expanded, matched by TestResult equality. The set is always
     * replaced with a new one rather than changed in place, so that the state delegate sees the
     * assignment and recomposes.
     */
    private var detailedResult: Set<TestResult> by mutableStateOf(setOf())
    /**
     * Names of modules whose results are hidden; a snapshot set, so add and remove recompose the
     * list.
     */
    private val foldedModules = mutableStateSetOf<String>()

    /**
     * Filters for passed and ignored results; failed results have no filter and are always listed.
     */
    private var showPassed: Boolean by mutableStateOf(true)
    private var showIgnored: Boolean by mutableStateOf(true)

    /**
     * Created as a field rather than remembered, so the scroll position lasts as long as this tab
     * object does.
     */
    override val verticalState = LazyListState(0, 0)
    internal var automaticScroll: Boolean by mutableStateOf(true)
    /**
     * Item count last scrolled to; a plain var, so updating it causes no recomposition.
     */
    internal var lastScrollTo = 0

    /**
     * Rebuilds the run only when its mptTimestamp differs from the services timestamp, looking
     * each test up again by qualified name; otherwise keeps the same instance. Either way it
     * returns the model now held.
     */
    fun updateTestRun(app: MuiApp): TestSetRun {
        model = if (model.mptTimestamp != app.services.timestamp) {
            // True only when the run holds exactly one test across all modules, e.g. module A with
            // 1 test and module B with 0 gives a sum of 1.
            val isFocused = model.tests.values.sumOf { it.size } == 1
            TestSetRun(app,
                tests = model.tests.map { tests -> tests.key to tests.value.mapNotNull {
                    app.services.mpt.getTestOperation(
                        it.operation.qualifiedName,
                        isFocused
                    )
                } }.toMap(),
                sets = model.sets
            )
        } else {
            model
        }
        return model
    }

    override fun name(app: MuiApp): String {
        return model.label
    }

    override fun icon(app: MuiApp): Path {
        return "<fontawesome>/Solid/Vials".toPath()
    }

    override fun close(app: MuiApp): (MutableTabs<MuiApp>) -> Unit {
        return { tabs -> tabs.close(this) }
    }

    fun resultHasDetails(result: TestResult): Boolean {
        // Failed results always have details; other results have them only if their status has a
        // non-empty log, and a missing status counts as none.
        return (result is FailedTest) || model.resultStatus[result]?.log?.isNotEmpty() == true
    }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {

        // Follows the list as new entries arrive while automatic scroll is on
        LaunchedEffect(automaticScroll, verticalState) {
            // The effect restarts whenever automaticScroll changes, so turning it off cancels the
            // collector below and returns at once.
            if (!automaticScroll) {
                return@LaunchedEffect
            }

            // Emits each time the item count changes and scrolls to the last index, e.g. a count
            // of 10 scrolls to item 9. Because lastScrollTo is kept across toggles, turning
            // automatic scroll back on scrolls only once the count differs from the last one
            // scrolled to.
            snapshotFlow { verticalState.layoutInfo.totalItemsCount }.collect { count ->
                if (count > 0 && count != lastScrollTo) {
                    lastScrollTo = count
                    verticalState.scrollToItem(count - 1)
                }
            }
        }

        // A scroll away from the end turns automatic scroll off
        LaunchedEffect(automaticScroll, verticalState) {
            // Checked when a scroll starts: if more content lies below, the scroll is taken as a
            // move away from the end and automatic scroll is switched off.
            snapshotFlow {
                verticalState.isScrollInProgress
            }.collect { scrolling ->
                if (scrolling && verticalState.canScrollForward) {
                    automaticScroll = false
                }
            }
        }

        Column(Modifier.fillMaxWidth()) {

            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Button height scales with the theme's text height, e.g. a text height of 10
                // gives 24dp.
                val buttonHeight = app.theme.textHeight.dp * 2.4f
                Icon(FontAwesome.Solid.Vials, "Tests", Modifier.size(app.theme.textHeight.dp * 1.2f))
                Text(model.label, Modifier.padding(8.dp), style = app.theme.textHeader, textDecoration = TextDecoration.Underline)
                // Disabled while the run is in progress, so a re-run cannot start on top of a
                // running one.
                Button(
                    onClick = { app.launch { this@TestSetRunTab.restartTestRun(app) } }, Modifier.height(buttonHeight),
                    enabled = !model.running, shape = RoundedCornerShape(5.dp), colors = app.theme.colors.primaryButton()
                ) {
                    Icon(FontAwesome.Solid.Vial, "Re-run")
                    Spacer(Modifier.width(4.dp))
                    Text("Re-run", style = app.theme.text)
                }
                // Takes up the free width so the filter and scroll buttons sit at the right end of
                // the row.
                Spacer(Modifier.weight(1f))
                Button(
                    onClick = {
                        showPassed = !showPassed
                    }, Modifier.height(buttonHeight),
                    shape = RoundedCornerShape(5.dp), colors = if (showPassed) app.theme.colors.successButton() else app.theme.colors.offButton()
                ) {
                    Icon(FontAwesome.Solid.Vial, "Passed")
                    Spacer(Modifier.width(4.dp))
                    Text("Passed", style = app.theme.text)
                }
                Button(onClick = {
                    showIgnored = !showIgnored
                }, Modifier.height(buttonHeight),
                    shape = RoundedCornerShape(5.dp), colors = if (showIgnored) app.theme.colors.warningButton() else app.theme.colors.offButton()) {
                    Icon(FontAwesome.Solid.Vial, "Ignored")
                    Spacer(Modifier.width(4.dp))
                    Text("Ignored", style = app.theme.text)
                }
                Button(onClick = {
                    automaticScroll = !automaticScroll
                }, Modifier.height(buttonHeight),
                    shape = RoundedCornerShape(5.dp), colors = if (automaticScroll) app.theme.colors.primaryButton() else app.theme.colors.offButton()) {
                    Text("Automatic scroll")
                }
            }
            // Uses the same timestamp comparison as updateTestRun; an outdated run gets a darker
            // background and an "Outdated" label.
            val outdated = model.mptTimestamp != app.services.timestamp
            Row(Modifier.background(if (outdated) app.theme.colors.backgroundMedium else MaterialTheme.colors.background).padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val text = testResults(app, model.results, model.status, !model.running, model.stopped)
                Text(text, style = app.theme.text)
                Spacer(Modifier.weight(1f))
                // The current step and run status appear only while the run is in progress.
                if (model.running) {
                    RunStepText(model, app)
                    RunStatusView(model, app)
                }
                if (outdated) {
                    Text("Outdated", color = Color.DarkGray, overflow = TextOverflow.Ellipsis, style = app.theme.textBold)
                }
            }
            Box {
                val horizontalScroll = rememberLazyListHorizontalScroll()
                SelectionContainer {
                    // Resets the horizontal offset whenever the model instance changes, for
                    // example after updateTestRun rebuilds it.
                    LaunchedEffect(model) {
                        resetHorizontalScroll(horizontalScroll)
                    }
                    LazyColumn(Modifier.padding(8.dp).lazyListHorizontalScroll(horizontalScroll),
                        verticalState, verticalArrangement = Arrangement.spacedBy(12.dp)) {

                        // Module order comes from the tests map, while the rows come from the
                        // results map; a module with no results yet lists nothing.
                        model.tests.forEach { (module, _) ->
                            val results = model.results[module] ?: listOf()
                            val folded = foldedModules.contains(module)
                            // Failed results pass every filter; passed and ignored ones are kept
                            // only while their toggle is on.
                            val filteredResults = results.filter {
                                (it is IgnoredTest && showIgnored) || (it is PassedTest && showPassed) || (it is FailedTest)
                            }
                            // A module whose results are all filtered out gets no header either,
                            // so it disappears from the list.
                            if (filteredResults.isNotEmpty()) {
                                @OptIn(ExperimentalFoundationApi::class)
                                stickyHeader(key = "module/$module") {
                                    Row(Modifier.background(app.theme.colors.backgroundDark).padding(start = 4.dp).fillParentMaxWidth()
                                        .onClick {
                                            // folded is read when the list is built, and the
                                            // change to foldedModules triggers a rebuild with the
                                            // new value.
                                            if (folded) {
                                                foldedModules.remove(module)
                                            } else {
                                                foldedModules.add(module)
                                            }
                                        },
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        if (folded) {
                                            Icon(Codicons.ChevronRight, "Folded", Modifier.size(app.theme.textHeight.dp * 1.8f))
                                        } else {
                                            Icon(Codicons.ChevronDown, "Expanded", Modifier.size(app.theme.textHeight.dp * 1.8f))
                                        }
                                        Text("Module $module", Modifier.padding(8.dp),
                                            style = app.theme.textHeader, textDecoration = TextDecoration.Underline
                                        )
                                    }
                                }

                                // A folded module contributes only its header row.
                                if (!folded) {
                                    // A fresh counter per module; the module name is already part
                                    // of each key, so repeats only need counting within one
                                    // module.
                                    val resultKeyOccurrences = hashMapOf<String, Int>()
                                    filteredResults.forEach { result ->
                                        val key = resultKey(module, result, resultKeyOccurrences)

                                        item(key = key) {
                                            TestResultView(result, app, Modifier.lazyItemHorizontalScroll(horizontalScroll))
                                        }
                                        // Detail rows are separate lazy items emitted right after
                                        // their result, keyed from the result's key so they stay
                                        // unique too.
                                        TestResultDetailedView(result, app, key, horizontalScroll)
                                    }
                                }
                            }
                        }

                        // The test now running is always the last item, under the fixed key
                        // "current".
                        model.current?.let { test ->
                            item(key = "current") {
                                CurrentTest(test, app, Modifier.lazyItemHorizontalScroll(horizontalScroll))
                            }
                        }
                    }
                }

                VerticalScrollbar(
                    rememberScrollbarAdapter(verticalState),
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                )
                // The end padding leaves 12dp free at the right edge, where the vertical scrollbar
                // is aligned.
                HorizontalScrollbar(
                    horizontalScroll,
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(end = 12.dp)
                )
            }
        }
    }

    /**
     * Builds a unique lazy-list key for each result, since LazyColumn rejects duplicate keys. In
     * module "core", the same set and operation seen twice give "result/core/S/op" first and
     * "result/core/S/op#1" second; the counter in occurrences makes the difference.
     */
    private fun resultKey(module: String, result: TestResult, occurrences: MutableMap<String, Int>): String {
        val base = "result/$module/${result.test.set}/${result.test.operation.qualifiedName}"
        val occurrence = occurrences[base] ?: 0
        occurrences[base] = occurrence + 1
        return if (occurrence == 0) base else "$base#$occurrence"
    }

    /**
     * An extension on LazyListScope rather than a composable: it adds list items while the
     * LazyColumn content is being built, and only for results in detailedResult.
     */
    fun LazyListScope.TestResultDetailedView(result: TestResult, app: MuiApp, key: String, horizontalScroll: LazyListHorizontalScroll? = null) {
        if (detailedResult.contains(result)) {
            val status = model.resultStatus[result]
            // An expanded result can have no status entry, for example after the model was
            // replaced. In that case a failed result still shows its exception, and other results
            // show a placeholder row instead of the log.
            if (status != null) {
                statusLog(status, app, Modifier.padding(start = 24.dp), "$key-details", horizontalScroll)
            }
            // A failed result always shows its exception; a non-failed result with no status gets
            // the placeholder row, so an expanded result never shows nothing.
            if (result is FailedTest) {
                item(key = "$key-exception") {
                    Box(Modifier.lazyItemHorizontalScroll(horizontalScroll).padding(start = 24.dp)) {
                        ExceptionView(result.exception, app)
                    }
                }
            } else if (status == null) {
                item(key = "$key-nothing") {
                    Text("Nothing to show",  Modifier.lazyItemHorizontalScroll(horizontalScroll).padding(start = 24.dp), style = app.theme.monospaceText)
                }
            }
        }
    }

    /**
     * One row per result: an icon and label coloured by the result's kind, the details link, then
     * a description string. Each string is remembered with the result and theme as keys, so it is
     * rebuilt only when one of them changes.
     */
    @Composable
    fun TestResultView(result: TestResult, app: MuiApp, modifier: Modifier = Modifier) {
        Row(modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when(result) {
                is IgnoredTest -> {
                    Icon(FontAwesome.Solid.QuestionCircle, "Ignored", Modifier.size(16.dp).align(Alignment.CenterVertically),

                        tint = app.theme.colors.warning)
                    Text(text = "Ignored: ", color = app.theme.colors.warning, style = app.theme.textBold)
                    DetailAction(result, app)
                    val string = remember(result, app.theme) {
                        ignoredTestString(result, app)
                    }
                    Text(text = string, style = app.theme.text)
                }
                is PassedTest -> {
                    Icon(FontAwesome.Solid.CheckCircle, "Passed", Modifier.size(16.dp).align(Alignment.CenterVertically),
                        tint = app.theme.colors.success)
                    Text(text = "Passed: ", color = app.theme.colors.success, style = app.theme.textBold)
                    DetailAction(result, app)
                    val string = remember(result, app.theme) {
                        passedTestString(result, app)
                    }
                    Text(text = string, style = app.theme.text)
                }
                is FailedTest -> {
                    Icon(FontAwesome.Solid.TimesCircle, "Failed", Modifier.size(16.dp).align(Alignment.CenterVertically),
                        tint = app.theme.colors.error)
                    Text(text = "Failed: ", color = app.theme.colors.error, style = app.theme.textBold)
                    DetailAction(result, app)
                    val string = remember(result, app.theme) {
                        failedTestString(result, app)
                    }
                    Text(text = string, style = app.theme.text)
                }
            }
        }
    }


    @Composable
    private fun CurrentTest(test: TestDescription, app: MuiApp, modifier: Modifier = Modifier) {

        // A spinner marks the test now running; its description is remembered with the test and
        // theme as keys.
        Row(modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp))
            Text("Running: ", style = app.theme.textBold)
            val string = remember(test, app.theme) {
                runningTestString(test, app)
            }
            Text(string, style = app.theme.text)
        }
    }

    @Composable
    private fun DetailAction(result: TestResult, app: MuiApp) {
        // The link appears only for results that have details, and its text shows whether they are
        // open.
        if (resultHasDetails(result)) {
            val detailed = detailedResult.contains(result)
            Text(
                if (detailed) "(hide)" else "(details)",
                Modifier.clickable {
                    if (detailed) {
                        // Assigning a new set rather than changing the old one is what notifies
                        // the state delegate; the next list build then adds or drops the detail
                        // rows.
                        detailedResult = detailedResult - result
                    } else {
                        detailedResult = detailedResult + result
                    }
                }.padding(4.dp),
                color = app.theme.colors.primary, style = app.theme.smallText
            )
        }
    }

}
