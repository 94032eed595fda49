package com.sellefen.mpt.ui.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.model.run.SearchRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.tab.AboutTab
import com.sellefen.mpt.ui.tab.FilesTab
import com.sellefen.mpt.ui.tab.NotificationsTab
import com.sellefen.mpt.ui.tab.SearchTab
import com.sellefen.mpt.ui.tab.ServicesTab
import com.sellefen.mpt.ui.tab.SettingsTab
import com.sellefen.mpt.ui.tab.WorkspaceTab
import com.sellefen.widget.App
import com.sellefen.widget.tab.ClassicTabs
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.theme.Theme
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mui.Settings
import mui.TabName

open class MuiApp : App, UriHandler {
    private val tabMutex = Mutex()
    private val westTabs = MutableTabs<MuiApp>()
    private val centerTabs = MutableTabs<MuiApp>()
    private val eastTabs = MutableTabs<MuiApp>()
    private val runMutex = Mutex()
    private val runsState: MutableState<List<MptRun>> = mutableStateOf(emptyList())

    // Disposes each run first, then drops them all from the run list under the lock.
    suspend fun removeRuns(runs: List<MptRun>) {
        // dispose runs before and outside runMutex, so disposal never holds the run lock.
        runs.forEach { it.dispose() }
        runMutex.withLock {
            // `-` drops every element equal to one in runs; runs not in the list are ignored, and
            // an empty list leaves the state unchanged.
            runsState.value = runsState.value - runs
        }
    }

    /**
     * The list is read before locking, so runs added after that read stay in the list.
     */
    suspend fun clearRuns() = removeRuns(runsState.value)

    // Service runs whose service is not in the hidden category.
    fun getServiceRuns(): List<ServiceRun> = runsState.value
        .filterIsInstance<ServiceRun>()
        .filter { !it.service.presentation.categories.contains(services.hiddenCategory) }

    fun getScriptRuns(): List<ScriptRun> = runsState.value.filterIsInstance<ScriptRun>()

    fun getSearchRuns(): List<SearchRun> = runsState.value.filterIsInstance<SearchRun>()

    fun getTestSetRuns(): List<TestSetRun> = runsState.value.filterIsInstance<TestSetRun>()

    fun getSettings(): Settings = api.settings.value
    fun setSettings(value: Settings) {
        api.settings.value = value
    }

    val experimental: Boolean get() = getSettings().developer.experimental

    override val theme: Theme
        get() = api.theme

    /**
     * Reads westTabs without tabMutex.
     */
    val filesTabIsOpen: Boolean
        get() = FilesTab in westTabs.tabs

    val projectTabIsOpen: Boolean
        get() = WorkspaceTab in westTabs.tabs

    /**
     * The when covers every TabName, so a new TabName needs a branch here.
     */
    fun nameToTab(name: TabName): Tab<MuiApp>? = when (name) {
        TabName.Workspace -> WorkspaceTab
        TabName.Files -> FilesTab
        TabName.Search -> SearchTab
        TabName.Notifications -> NotificationsTab
        TabName.About -> AboutTab
        TabName.Settings -> SettingsTab
    }

    // Tab set in which the given tab belongs, or null if it has no fixed place.
    fun tabForPlace(tab: Tab<MuiApp>?): MutableTabs<MuiApp>? =
        when (tab) {
            WorkspaceTab, FilesTab, SearchTab -> westTabs
            AboutTab, NotificationsTab, SettingsTab -> centerTabs
            is ServicesTab -> eastTabs
            else -> null
        }

    @Composable
    fun ViewCenterTabs() = ClassicTabs(this, centerTabs)

    /**
     * Searches center, then west, then east; the first tab with a matching uuid wins.
     */
    fun tab(uuid: UUID): Tab<MuiApp>? = listOf(centerTabs, westTabs, eastTabs).firstNotNullOfOrNull { tabs ->
        tabs.tabs.firstOrNull { it.uuid == uuid }
    }

    /**
     * Does not take tabMutex; the suspend functions below wrap it in the lock.
     */
    fun tabsFor(place: TabPlace): MutableTabs<MuiApp> = when (place) {
        TabPlace.West -> westTabs
        TabPlace.Center -> centerTabs
        TabPlace.East -> eastTabs
    }

    suspend fun tabs(place: TabPlace): List<Tab<MuiApp>> = tabMutex.withLock {
        tabsFor(place).tabs
    }

    suspend fun closeActive(place: TabPlace): Unit = tabMutex.withLock {
        tabsFor(place).closeActive()
    }

    suspend fun closeAll(place: TabPlace): Unit = tabMutex.withLock {
        tabsFor(place).closeAll()
    }
}
