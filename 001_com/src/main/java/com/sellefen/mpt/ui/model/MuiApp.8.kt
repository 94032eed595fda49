package com.sellefen.mpt.ui.model

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.model.service.MuiUri
import com.sellefen.mpt.ui.model.service.UriProtocol
import com.sellefen.mpt.ui.model.service.extensions
import com.sellefen.mpt.ui.model.service.unique
import com.sellefen.mpt.ui.model.service.isEquivalent
import com.sellefen.mpt.ui.model.service.parseMuiUri
import com.sellefen.mpt.ui.project.collectElements
import com.sellefen.mpt.ui.project.toLocalPath
import com.sellefen.mpt.ui.tab.ImageViewer
import com.sellefen.mpt.ui.tab.MarkdownViewerTab
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.mpt.ui.tab.NotificationsTab
import com.sellefen.mpt.ui.tab.PdfViewerTab
import com.sellefen.mpt.ui.tab.ScriptEditorTab
import com.sellefen.mpt.ui.tab.ServiceRunTab
import com.sellefen.mpt.ui.tab.ServicesTab
import com.sellefen.mpt.ui.tab.SettingsTab
import com.sellefen.mpt.ui.tab.TestSetRunTab
import com.sellefen.mpt.ui.tab.TextEditorTab
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.utilities.getExtension
import com.sellefen.utilities.isDirectory
import com.sellefen.widget.App
import com.sellefen.widget.tab.MutableTabs
import io.ktor.http.decodeURLPart
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import mui.Item
import mui.MenuAction
import mui.MenuElement
import mui.MenuService
import mui.MenuState
import mui.ServiceDescription
import mui.ServiceSource
import mui.toServiceDescription
import okio.Path
import okio.Path.Companion.toPath

open class MuiApp : App, UriHandler {

    private val centerTabs: MutableTabs<MuiApp>

    private val eastTabs: MutableTabs<MuiApp>

    private val fileInfoCache: FileInfoCache

    private val imageExtensions: Set<String>

    private val markdownExtensions: Set<String>

    private val pdfExtensions: Set<String>

    private val mptsExtensions: Set<String>

    val notificationLogger: Logger

    private val servicesTabsState: MutableState<List<ServicesTab>>

    private val menBarState: MutableState<List<MenuElement>>

    /**
     * Extensions are matched lowercase; directories get no tab, and any other file opens as text.
     */
    fun tabFor(path: Path, item: Item? = null): ModelTab? =
        when (getExtension(path).lowercase()) {
            in imageExtensions -> ImageViewer(path, item)
            in pdfExtensions -> PdfViewerTab(path, item)
            else ->
                if (!path.isDirectory) {
                    tabFor(pathTextModel(path), item)
                } else {
                    null
                }
        }

    fun tabFor(run: MptRun, item: Item? = null): ModelTab? =
        when (run) {
            is ServiceRun -> ServiceRunTab(run, item)
            is TestSetRun -> TestSetRunTab(run, item)
            else -> null
        }

    fun tabFor(model: TextEditorModel, item: Item? = null): ModelTab =
        when (model.extension) {
            in markdownExtensions -> MarkdownViewerTab(model, item)
            in mptsExtensions -> ScriptEditorTab(model, item)
            else -> TextEditorTab(model, item)
        }

    override fun openUri(uri: String) {
        // Parsed once up front; a null result sends non-http, non-fragment links to the editor.
        val muiUri = uri.parseMuiUri()
        when {
            // Fragment links scroll the selected center tab and do nothing when no tab is
            // selected.
            uri.startsWith("#") ->
                centerTabs.selection.primary?.let {
                    centerTabs.activate(it, this)
                    it.scrollTo(uri)
                }
            uri.startsWith("http://") || uri.startsWith("https://") ->
                platformUriHandler?.openUri(
                    uri
                )
            muiUri != null && muiUri.protocol == UriProtocol.Service -> {
                getServiceDescriptionForUri(muiUri)?.also { serviceDescription ->
                    launch {
                        // A service link that does not say whether to present the run presents it.
                        getServiceRun(serviceDescription, true, muiUri.present ?: true)
                    }
                }
            }
            muiUri != null && muiUri.protocol == UriProtocol.Menu -> {
                // The path is split on "/" before each segment is decoded, so an encoded slash
                // stays inside its menu name.
                val path = muiUri.path.split("/").map { it.decodeURLPart() }
                when (val elem = menuBar.find(path, this)) {
                    is MenuAction -> launchOperation(elem.op)
                    is MenuState -> launchOperation(elem.op)
                    is MenuService -> launchService(elem.service, elem.forcedSource)
                }
            }
            else -> openEditor(
                uri.expandAppVariables(this@MuiApp.resourceSets).toPath(), null, null
            )
        }
    }

    fun openSettings() {
        centerTabs.open(SettingsTab, this)
    }

    fun openActivity() {
        centerTabs.open(NotificationsTab, this)
        // Remembers the newest notification seen, or null when there are none.
        lastSeenNotification = notifications.lastOrNull()
        notificationsSeen = true
    }

    var servicesTabs: List<ServicesTab>
        get() = servicesTabsState.value
        internal set(value) {
            // Writing an equal list is a no-op, so the east tabs are not rebuilt on every call.
            if (servicesTabsState.value != value) {
                servicesTabsState.value = value
                eastTabs.replaceAll(value, this)
                // The first services tab is activated only when none is active, keeping the user's
                // current choice.
                if (eastTabs.active == null && value.isNotEmpty()) {
                    eastTabs.activate(value.first(), this)
                }
            }
        }

    var menuBar: List<MenuElement>
        get() = menBarState.value
        internal set(value) {
            if (menBarState.value != value) {
                menBarState.value = value
            }
        }

    fun launch(run: MptRun, onExecutionComplete: suspend (List<Value>, Value) -> Unit = { _, _ -> }) {
        run.job =
            newScope().launch {
                try {
                    run(run)
                    // A run that ends without a result is reported as NullValue, so the callback
                    // never receives null.
                    onExecutionComplete(run.arguments, run.result ?: NullValue)
                } catch (throwable: Throwable) {
                    // Cancellation is rethrown so the coroutine ends as cancelled; only real
                    // failures reach handleError.
                    if (throwable is CancellationException) {
                        throw throwable
                    } else {
                        handleError(throwable)
                    }
                }
            }
    }

    fun getServiceDescriptionForUri(uri: MuiUri) = services.mpt.valueForName(uri.path)?.toServiceDescription()

    fun getServiceRun(
        service: ServiceDescription,
        launch: Boolean = false,
        present: Boolean? = null
    ): ServiceRun? {
        val sourceFiles = collectElements(project, service.source.extensions).toLocalPath(project, false, this)
        // Unique services are never matched here, so they get a new run only when launch is true.
        val matching = if (!service.unique) {
            serviceRuns.filter {
                it.service.isEquivalent(service) &&
                    sourceFiles == it.source.model.toSet()
            }.sortedByDescending { it.startTime }
        } else emptyList()
        // Prefer a run whose recorded checksums still match the files on disk
        val existing = matching.firstOrNull { match ->
            match.sourceChecksums.all { fileInfoCache.lastComputedChecksum(it.key) == it.value }
        } ?: matching.firstOrNull()
        val result = when {
            // A matching run whose sources are unchanged is returned as is, without running it
            // again.
            existing != null && !existing.sourceChanged -> existing
            // A run whose sources changed is rerun only when launch is requested; otherwise the
            // stale run is still returned.
            existing != null -> {
                if (launch) {
                    launch {
                        run(existing)
                    }
                }
                existing
            }
            // With no reusable run, a new one is created only when launching; a null present means
            // it is presented.
            launch ->
                service.toRun(this@MuiApp, present = present ?: true).also {
                    launch(it)
                }
            else -> null
        }
        // Only an explicit true presents the run here; null and false leave tab selection
        // unchanged.
        if (result != null && present == true) {
            presentRun(result, null)
        }
        return result
    }

    fun launchService(
        service: ServiceDescription,
        forcedSource: ServiceSource? = null,
        presentRun: Boolean = true,
        parent: MptRun? = null
    ) {
        if (canRunService) {
            serviceCalls++
            if (service.unique) {
                // An existing run of a unique service is presented, and a new run is still
                // launched below.
                serviceRuns.find { it.service.isEquivalent(service) }?.also {
                    if (presentRun) {
                        presentRun(it, null)
                    }
                }
            }
            service.toRun(this@MuiApp, forcedSource, null, presentRun, parent).also {
                launch(it)
            }
        }
    }
}
