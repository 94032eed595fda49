/*
 * A single search tab that lets the user pick a search service, type a pattern, tick which parts
 * of the app to search, and launch a SearchRun whose results appear below as a tree. The pattern,
 * scope flags and chosen resource-set names live in Compose snapshot state on this object, so they
 * survive recomposition and re-showing of the tab. View loads the services and the last run
 * through loadable. The search button, or the keyboard Search action, calls search, which reads
 * that state at call time and hands a SearchRun to app.launch.
 */
package com.sellefen.mpt.ui.tab

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.composables.icons.codicons.ChevronDown
import com.composables.icons.codicons.Codicons
import com.composables.icons.codicons.Search
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.run.SearchRun
import com.sellefen.mpt.ui.project.source
import com.sellefen.mpt.ui.view.RunStatusView
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tool.loadable
import com.sellefen.widget.tree.LazyTreeView
import com.sellefen.widget.tree.SimpleDefaultTreeStateSnapshot

import mui.Item
import mui.PathItem
import mui.SearchDescription

import okio.Path.Companion.toPath

object SearchTab : Tab<MuiApp> {
    /**
     * Generated once, when the object is first initialised, so the tab keeps one identity for the
     * whole process.
     */
    override val uuid = newUuid()
    override fun name(app: MuiApp) = "Search"
    override fun icon(app: MuiApp) = "<fontawesome>/Solid/Search".toPath()
    /**
     * Returns no close action for this tab.
     */
    override fun close(app: MuiApp): ((MutableTabs<MuiApp>) -> Unit)? = null

    /**
     * Held on the singleton object rather than in remember, so every composition of View reads and
     * writes the same value.
     */
    var pattern: String by mutableStateOf("")
    var projectScope: Boolean by mutableStateOf(true)
    var environmentScope: Boolean by mutableStateOf(false)
    /**
     * Holds resource-set names, the keys of app.resourceSets, not the sets themselves; search
     * looks each one up.
     */
    val resourceSets = mutableStateSetOf<String>()
    /**
     * For example, a pattern of "  " gives false, and so does "foo" when both flags are off and no
     * resource set is ticked.
     */
    val canSearch: Boolean get() = pattern.isNotBlank() && (projectScope || environmentScope || resourceSets.isNotEmpty())

    /**
     * Builds the scope in a fixed order: project model, project context, environment, then ticked
     * resource sets. The list may hold duplicates, because nothing removes them.
     */
    private fun search(app: MuiApp, service: SearchDescription) {
        val source = app.project.source(null, app)
        val scope = buildList {
            if (projectScope) {
                addAll(source.model)
                addAll(source.context)
            }
            if (environmentScope) addAll(source.environment)
            // mapNotNull drops any ticked name that is no longer a key in app.resourceSets, so a
            // removed set is skipped silently.
            addAll(resourceSets.mapNotNull { app.resourceSets[it] })
        }
        // The pattern string is passed in at this moment, so later edits to the field do not
        // change a run that is already launched.
        val search = SearchRun(app, service, pattern, scope)
        app.launch(search)
    }

    @Composable
    private fun ScopeRow(app: MuiApp, label: String, checked: Boolean, onClick: (Boolean) -> Unit) {
        // The whole row is clickable and sends the negated current value, so a click on the label
        // toggles the box just as the checkbox does.
        Row(Modifier.fillMaxWidth().clickable { onClick(!checked) }, verticalAlignment = Alignment.CenterVertically) {
            // Dropping the minimum interactive size stops the scaled checkbox from reserving its
            // default touch area, which would make each row tall.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                // scale only shrinks the drawing, so requiredHeight is what actually limits the
                // row's layout height to 24dp.
                Checkbox(checked, onClick, modifier = Modifier.scale(0.6f).requiredHeight(24.dp))
            }
            Text(label, style = app.theme.text)
        }
    }

    @Composable
    override fun View(tabs: MutableTabs<MuiApp>, app: MuiApp) {
        Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reloads whenever the services timestamp changes.
            val searchServicesState = loadable("Get search services", app, app.services.timestamp) {
                loadSearchServices(app)
            }
            // Also keyed on app.checksum(), so a change there fetches the last run again.
            val searchRun = loadable("Get last search", app, app.services.timestamp, app.checksum()) {
                lastSearchRun(app)
            }

            val searchServices = searchServicesState.value
            // Null while loading and an empty list both fall through to the "No search service
            // found" text.
            if (!searchServices.isNullOrEmpty()) {
                // Starts at the first service and is saved across recreation. It is not reset when
                // the service list changes.
                val selectedService = rememberSaveable { mutableStateOf(searchServices.first()) }

                val requester = remember { FocusRequester() }
                // LaunchedEffect(Unit) runs once per entry into composition, so the field takes
                // focus each time this branch first appears.
                LaunchedEffect(Unit) { requester.requestFocus() }

                // The dropdown is shown only when there are two or more services; with one service
                // it is displayed without a chevron.
                if (searchServices.size > 1) {
                    var expanded by remember { mutableStateOf(false) }
                    Row(Modifier.clickable { expanded = !expanded }.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        SearchServiceView(selectedService.value, app)
                        // The Box anchors the DropdownMenu to the chevron icon.
                        Box {
                            Icon(Codicons.ChevronDown, "Select", Modifier.size(app.theme.textHeight.dp))
                            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                                searchServices.forEach { service ->
                                    DropdownMenuItem(onClick = {
                                        selectedService.value = service
                                        expanded = false
                                    }, modifier = Modifier.height(8.dp + app.theme.textHeight.dp)) {
                                        SearchServiceView(service, app)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        SearchServiceView(selectedService.value, app)
                    }
                }

                Row(Modifier.border(1.dp, app.theme.colors.primary, RoundedCornerShape(5.dp)).padding(start = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    BasicTextField(
                        value = pattern,
                        onValueChange = { it.also { pattern = it } },
                        modifier = Modifier.weight(1f).focusRequester(requester),
                        textStyle = app.theme.text,
                        keyboardOptions = if (canSearch) KeyboardOptions(imeAction = ImeAction.Search) else KeyboardOptions.Default,
                        keyboardActions = KeyboardActions(onSearch = { search(app, selectedService.value) }),
                        singleLine = true
                    )
                    Button(onClick = { search(app, selectedService.value) }, modifier = Modifier.size(30.dp), enabled = canSearch, colors = app.theme.colors.primaryButton(), contentPadding = PaddingValues(4.dp)) {
                        Icon(Codicons.Search, "Search")
                    }
                }

                Spacer(Modifier.fillMaxWidth().height(2.dp).background(app.theme.colors.primary.copy(alpha = 0.3f)))

                Text("Scope", style = app.theme.textBold)

                val scopeVerticalScroll = rememberScrollState()
                // The scope list is fixed at 80dp high and scrolls inside that height, with the
                // scrollbar drawn on the right edge.
                Box(Modifier.fillMaxWidth().height(80.dp)) {
                    Column(Modifier.verticalScroll(scopeVerticalScroll), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top ) {
                        ScopeRow(app, "Project", projectScope) { projectScope = it }
                        ScopeRow(app, "Environment", environmentScope) { environmentScope = it }
                        // Hidden names are left out of the list only. A name ticked earlier stays
                        // in resourceSets, and search still uses it.
                        app.resourceSets.keys.filter { app.settings.environment.hiddenResourceSets.contains(it).not() }.forEach { resourceSet ->
                            val checked = resourceSets.contains(resourceSet)
                            // The label is lowercased and then given a capital first letter, for
                            // example "SHARED" becomes "Shared" and "MY_SET" becomes "My_set".
                            ScopeRow(app, resourceSet.lowercase().replaceFirstChar { it.uppercase() }, checked) {
                                // Toggles from the checked value captured at composition and
                                // ignores the Boolean passed in. The set change then triggers
                                // recomposition.
                                if (checked) resourceSets.remove(resourceSet) else resourceSets.add(resourceSet)
                            }
                        }
                    }
                    VerticalScrollbar(rememberScrollbarAdapter(scopeVerticalScroll), modifier = Modifier.align(Alignment.CenterEnd))
                }

                Spacer(Modifier.fillMaxWidth().height(2.dp).background(app.theme.colors.primary.copy(alpha = 0.3f)))

                searchRun.value?.let { run ->
                    val searchState = remember(run) { searchStates.getOrPut(run) { SearchTreeBehaviour(run).let { Pair(it, SimpleDefaultTreeStateSnapshot(it, vscroll = mutableStateOf(verticalState), accepted = { it is PathItem })) } } }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // The status view appears only while the run is still running; the count
                        // is read from the run's results as they grow.
                        Text("Found ${searchState.first.search.results.size} results", style = app.theme.textBold)
                        if (searchState.first.search.running) RunStatusView(searchState.first.search, app)
                    }
                    LazyTreeView(app, searchState.first, searchState.second, Modifier.fillMaxSize(), itemView = itemViewReference)
                }
            } else {
                Text("No search service found")
            }
        }
    }

    /**
     * One list state for the whole tab; every cached tree snapshot is built with it, so all runs
     * share the same scroll position.
     */
    override val verticalState = LazyListState()

    // Tree behaviour and state per search run, reused when the same run is shown again
    private val searchStates = mutableStateMapOf<SearchRun, Pair<SearchTreeBehaviour, SimpleDefaultTreeStateSnapshot<MuiApp, Item, LazyListState>>>()
}
