/*
 * Holds the whole desktop application model: licence state, loaded services and their API,
 * notifications, the three tab sets, open dialogs, image and icon caches, and the list of runs.
 * Startup work in the init block checks the licence, reports module errors, then builds the
 * services tabs and menu bar and runs the start operations, each step isolated by runWithCatch.
 * Services, links, menu entries and shortcuts lead to a run, which is handed to launch; launch
 * calls run, which waits out any reload, registers the run and passes it to the services.
 * reloadModules swaps services, api and derived tabs under reloadMutex. checksum folds model and
 * UI state into one number so changes can be detected.
 */
package com.sellefen.mpt.ui.model

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.sellefen.diagram.KeyboardModifiers
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.exe.hosted.newTmpFileName
import com.sellefen.mpt.exe.hosted.parseUuid
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.model.code.ContentTextModel
import com.sellefen.mpt.ui.model.code.LanguageFactory
import com.sellefen.mpt.ui.model.code.PathTextModel
import com.sellefen.mpt.ui.model.code.SyntaxHighlighter
import com.sellefen.mpt.ui.model.code.TextEditorModel
import com.sellefen.mpt.ui.model.run.AnonymousRun
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.OperationRun
import com.sellefen.mpt.ui.model.run.ScriptRun
import com.sellefen.mpt.ui.model.run.SearchRun
import com.sellefen.mpt.ui.model.run.ServiceRun
import com.sellefen.mpt.ui.model.run.TestSetRun
import com.sellefen.mpt.ui.model.service.Api
import com.sellefen.mpt.ui.model.service.MuiUri
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.mpt.ui.model.service.UriProtocol
import com.sellefen.mpt.ui.model.service.extensions
import com.sellefen.mpt.ui.model.service.isEquivalent
import com.sellefen.mpt.ui.model.service.parseMuiUri
import com.sellefen.mpt.ui.model.service.unique
import com.sellefen.mpt.ui.newMpt
import com.sellefen.mpt.ui.project.collectElements
import com.sellefen.mpt.ui.project.extension
import com.sellefen.mpt.ui.project.toLocalPath
import com.sellefen.mpt.ui.tab.AboutTab
import com.sellefen.mpt.ui.tab.AddServicesTab
import com.sellefen.mpt.ui.tab.FilesTab
import com.sellefen.mpt.ui.tab.ImageViewer
import com.sellefen.mpt.ui.tab.MarkdownView
import com.sellefen.mpt.ui.tab.MarkdownViewerTab
import com.sellefen.mpt.ui.tab.ModelTab
import com.sellefen.mpt.ui.tab.NotificationsTab
import com.sellefen.mpt.ui.tab.PdfViewerTab
import com.sellefen.mpt.ui.tab.ScriptEditorTab
import com.sellefen.mpt.ui.tab.SearchTab
import com.sellefen.mpt.ui.tab.ServiceRunTab
import com.sellefen.mpt.ui.tab.ServicesTab
import com.sellefen.mpt.ui.tab.SettingsTab
import com.sellefen.mpt.ui.tab.TestSetRunTab
import com.sellefen.mpt.ui.tab.TextEditorTab
import com.sellefen.mpt.ui.tab.WorkspaceTab
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.mpt.ui.util.actualKey
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.resolvePath
import com.sellefen.mpt.ui.view.dialog.Dialog
import com.sellefen.mpt.ui.view.dialog.DialogTab
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.utilities.FS
import com.sellefen.utilities.getExtension
import com.sellefen.utilities.isDirectory
import com.sellefen.utilities.readText
import com.sellefen.utilities.writeText
import com.sellefen.widget.App
import com.sellefen.widget.Checksum
import com.sellefen.widget.Notification
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.icon.ComposedIcon
import com.sellefen.widget.icon.buildIcon
import com.sellefen.widget.tab.ClassicTabs
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tab
import com.sellefen.widget.tab.Tabs
import com.sellefen.widget.tab.mutableTabs
import com.sellefen.widget.theme.Theme
import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitMode
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import io.github.vinceglb.filekit.path
import io.ktor.http.decodeURLPart
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import mui.ContentElement
import mui.Element
import mui.FileElement
import mui.FilePartElement
import mui.HttpElement
import mui.InternalItem
import mui.Item
import mui.MenuAction
import mui.MenuElement
import mui.MenuService
import mui.MenuState
import mui.NoSource
import mui.OtherItem
import mui.PathItem
import mui.Position
import mui.Project
import mui.ProjectItem
import mui.ResultItem
import mui.SearchItem
import mui.ServiceDescription
import mui.ServiceResult
import mui.ServiceSource
import mui.Settings
import mui.ShortcutDescription
import mui.TabName
import mui.UserKind
import mui.toServiceDescription
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.jetbrains.skia.Data
import org.jetbrains.skia.Surface
import org.jetbrains.skia.svg.SVGDOM
import org.jetbrains.skia.svg.SVGLength
import org.jetbrains.skia.svg.SVGLengthUnit

const val serviceCountLimit = 3

// The application model: configuration and licence, services, notifications, tabs, runs,
// keyboard shortcuts, service sources and resource sets.
open class MuiApp(val main: MuiStart, startServices: Services,
             val notificationHandler: (Notification) -> Unit = { }
) : App, UriHandler {

   // Global Config
    val config = main.mui
    // Starts as Missing and only changes when updateLicense runs, at startup and at the start of
    // every reload.
    var licenseResult: LicenseVerificationResult by mutableStateOf(LicenseVerificationResult.Invalid.Missing)
    // Counts service runs started through getServiceRun and launchService; canRunService compares
    // it against 3 when there is no valid licence.
    var serviceCalls by mutableStateOf(0)

    /**
     * The Platform's global [UriHandler].
     */
    var platformUriHandler: UriHandler? by mutableStateOf(null)

    /**
     * Current global keyboard state
     */
    var keyboard by mutableStateOf(KeyboardModifiers())

    var clipboardManager: Clipboard? by mutableStateOf(null)

    /**
     * The open dialogs, each with its mutex
     */
    val dialogs = mutableStateMapOf<Dialog<*>, Mutex>()

    // Global Services Config
    var services by mutableStateOf(startServices)

    /**
     * A set of service descriptions
     */
    var detailedServices: Set<ServiceDescription> by mutableStateOf(emptySet())

    /* Notifications */

    private val notificationMaxCount = 2000
    // Set on each new notification to whether the Notifications tab is the active center tab, and
    // reset to true by openActivity and clearNotifications.
    var notificationsSeen by mutableStateOf(true)
    // Marks the last notification the user has seen; unseenNotifications counts from the entry
    // after it.
    var lastSeenNotification by mutableStateOf<Notification?>(null)
    private val notificationsMutex = Mutex()
    // Always replaced with a new list rather than mutated, and only inside notificationsMutex, so
    // readers of notifications get a consistent snapshot.
    private val notificationsState = mutableStateOf(emptyList<Notification>())

    val notifications: List<Notification> get() = notificationsState.value

    var detailedNotifications by mutableStateOf(emptySet<Notification>())

    /* Tabs */

    private val tabMutex = Mutex()
    // West tabs start with the workspace, files and search tabs; tabForPlace maps exactly these
    // three here.
    private val westTabs = mutableTabs(listOf(WorkspaceTab, FilesTab, SearchTab))
    // The content lambda runs later, when the tabs are drawn, so it can read centerTabs itself.
    // With no tabs or no selection it draws a one-tab set holding only AddServicesTab instead of
    // the selection.
    val centerTabs: MutableTabs<MuiApp> = mutableTabs {
        val selection = centerTabs.selection
        if (emptyTabs || selection == null) {
            Tabs(this, listOf(AddServicesTab), AddServicesTab, true) { centerTabs }
        } else {
            selection.Content(this)
        }
    }
    private val emptyTabs: Boolean get() = centerTabs.tabs.isEmpty()
    private val eastTabs = mutableTabs<MuiApp>()

    // Gets its own coroutine scope; closeServices disposes it on shutdown, and
    // concatenatedFileFromSource registers the model files it reads with it.
    val fileInfoCache = FileInfoCache(newScope())

    /**
     * Cached images by path
     */
    val imageCache: MutableMap<Path, ImageBitmap> = mutableStateMapOf()

    /**
     * A map of cached image bitmaps of icons, where the [ComposedIcon] is the icon, and
     * its cache counterpart is an [ImageBitmap]
     */
    val iconCache: MutableMap<ComposedIcon, ImageBitmap> = mutableStateMapOf()

    /**
     * A map of source paths for service sources.
     */
    val serviceSourceCache = mutableStateMapOf<ServiceSource, Path>()

    // Chooses Meta instead of Ctrl as the native control key in isNativeControl.
    val isMacOS = currentPlatform().startsWith("macosx")

    // Named values whose keys and hashes feed the Model part of checksum, so any change here is
    // seen as a model change.
    val states = mutableStateMapOf<String, Value>()

    // Replaced on reload, so the api always matches the current services.
    private val apiState = mutableStateOf(loadApi())

    var api: Api
        get() = apiState.value
        set(value) { apiState.value = value }

    private fun loadApi() = Api(services, this)

    // Read through api, so after a reload it reflects the new api's project.
    val projectChanged: Boolean
        get() = api.project.hasChanged

    val project: Project
        get() = api.project.getValue(this, ::project)
    // Guards runsState for getRuns, addRun and removeRuns.
    private val runMutex = Mutex()
    private val runsState = mutableStateOf(listOf<MptRun>())
    // Extensions carry their leading dot and are compared with the lowercased result of
    // getExtension in tabFor.
    private val imageExtensions = setOf(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".svg")
    private val markdownExtensions = setOf(".md", ".markdown")
    private val pdfExtensions = setOf(".pdf")
    private val mptsExtensions = setOf(".mpts")

    // Logger that forwards its messages as notifications
    val notificationLogger: Logger = object : Logger {
        // The formatted text is passed along as the notification's data, with its console string
        // used as the label.
        override fun log(content: FormattedText, newLine: Boolean) {
            notification(NotificationLevel.Info, content.toConsoleString(), content)
        }

        override fun log(message: String, newLine: Boolean) {
            notification(NotificationLevel.Info, message)
        }

        override fun warn(content: FormattedText, newLine: Boolean) {
            notification(NotificationLevel.Warning, content.toConsoleString(), content)
        }

        override fun warn(message: String, newLine: Boolean) {
            notification(NotificationLevel.Warning, message)
        }
    }


    /* Settings */

    private val servicesTabsState = mutableStateOf(listOf<ServicesTab>())

    /* Accessories */

    private val menBarState = mutableStateOf(listOf<MenuElement>())

    /** True while the app is reloading. */
    var reloading: Boolean by mutableStateOf(false)
        private set

    /** Held during a reload; runs wait for its release. */
    private val reloadMutex = Mutex()

    // On JVM shutdown, blocks this hook thread until closeServices has disposed the file cache and
    // all runs.
    private val shutdownHook = object : Thread("Closing AI Services") {
        override fun run() {
            runBlocking {
                closeServices()
            }
        }
    }
    
    // The hook is registered before any background work, so a shutdown during startup still closes
    // services.
    init {
        Runtime.getRuntime().addShutdownHook(shutdownHook)

        // startup work runs in the background, each step with its own error handling
        newScope().launch {
            // The licence is checked first, so canRunService is already settled when the start
            // operations run.
            updateLicense()
            registerServicesErrors()
            // Each later step has its own runWithCatch, so a failure in one is reported and the
            // following steps still run.
            runWithCatch { loadServicesTabs() }
            runWithCatch { loadMenuBar() }
            runWithCatch { runStartOperations() }
        }
    }

    // Replaces licenseResult. A corrupt licence file gives Malformed with a readable message and
    // an error notification; any other exception gives Malformed and goes to handleError.
    fun updateLicense() {
        try {
            licenseResult = config.checkLicense()
        } catch (e: SerializationException) {
            // Handle the case where the license file itself is corrupted
            val type = e::class.simpleName ?: "Error"
            // Splits the exception class name before each inner capital and lowercases it, e.g.
            // "MissingFieldException" becomes "Missing field exception".
            val formatted = type.fold("") { acc, char ->
                if (char.isUpperCase() && acc.isNotEmpty()) {
                    "$acc ${char.lowercase()}"
                } else {
                    "$acc$char"
                }
            }
            val details = e.message ?: ""
            // Replace "(L<number>)" with "line <number>"
            val errorMessage = "License parsing failed: $formatted ${details.replace(Regex("\\(L([0-9]+)\\)")) {
                "line ${it.groupValues[1]}"
            }}"
            licenseResult = LicenseVerificationResult.Invalid.Malformed(errorMessage)

            notification(
                level = NotificationLevel.Error,
                label = errorMessage
            )
        } catch (e: Exception) {
            // General fallback for any other unexpected error during verification
            licenseResult = LicenseVerificationResult.Invalid.Malformed(e.message ?: "License file malformed")
            // Falls back to a fixed message when the exception has none.
            handleError(e)
        }
    }

    // Only a Valid result counts; every Invalid variant, including the initial Missing, gives
    // false.
    val licenseOk: Boolean
        get() = licenseResult is LicenseVerificationResult.Valid

    // An invalid licence has no claims, so the comparison is false and this is only true for a
    // valid Evaluator licence.
    val evaluationLicense: Boolean
        get() = (licenseResult as? LicenseVerificationResult.Valid)?.claims?.kind == UserKind.Evaluator

    /**
     * Services can run freely with a valid license; otherwise only while fewer than
     * three service calls have been made.
     */
    val canRunService: Boolean
        get() = licenseOk || serviceCalls < 3

    /* Notifications */

	override fun cachedBitmap(path: Path): ImageBitmap =
		imageCache.getOrPut(path) {
			// Whatever the block returns is stored under the path, including the blank bitmap
			// after a failure, so a broken file is not read again while its entry stays in
			// imageCache.
			try {
				// Reads the whole file into memory and closes the source before decoding.
				val bytes = FS.source(path).buffer().use { it.readByteArray() }

				val ext = path.getExtension()

				// Only ".svg" is rendered through Skia's SVG DOM; every other extension goes to
				// the bitmap decoder.
				if(ext == ".svg") {
					val dom = SVGDOM(Data.makeFromBytes(bytes))

					// Render at the SVG's own pixel size, or 256 when it has none
					val svg = dom.root
					// A width of 0.4 px rounds to 0 and is raised to 1, so the raster surface is
					// never empty.
					val w = svg?.width?.withUnit(SVGLengthUnit.PX)?.value?.toInt()?.coerceAtLeast(1) ?: 256
					val h = svg?.height?.withUnit(SVGLengthUnit.PX)?.value?.toInt()?.coerceAtLeast(1) ?: 256

					// Premultiplied N32 raster surface at exactly the chosen pixel size.
					val surface = Surface.makeRasterN32Premul(w, h)
					// Pins the root size to the same pixel values so the drawing fills the surface
					// even when the SVG used other units or no size.
					svg?.width = SVGLength(w.toFloat(), SVGLengthUnit.PX)
					svg?.height = SVGLength(h.toFloat(), SVGLengthUnit.PX)

					dom.render(surface.canvas)
					surface.makeImageSnapshot().toComposeImageBitmap()
				} else {
					bytes.decodeToImageBitmap()
				}
			} catch(e: Exception) {
				// The error is reported and a blank 256 by 256 bitmap stands in for the image.
				handleError(e)
				ImageBitmap(256, 256)
			}
		}

	// Each icon is built once by buildIcon and then served from iconCache for the life of the app.
	override fun cachedBitmap(icon: ComposedIcon): ImageBitmap =
		iconCache.getOrPut(icon) {
			icon.buildIcon(this)
		}

	// The external handler is called at once on the caller's thread; appending to the list happens
	// later in a coroutine, so notifications may not contain the new entry straight after this
	// returns.
	override fun notification(notification: Notification) {
		notificationHandler(notification)

		launch {
			notificationsMutex.withLock {
				// Seen only when the user is looking at the Notifications tab as the notification
				// arrives.
				notificationsSeen = centerTabs.active == NotificationsTab
				if(notificationsSeen) lastSeenNotification = notification

				// Past the limit, drop the oldest tenth before appending
				notificationsState.value =
					if(notificationsState.value.size > notificationMaxCount) {
						// Trimming starts only once the list holds more than 2000: at 2001 entries
						// the next one drops 200 and leaves 1802.
						val toClean = notificationMaxCount / 10
						notificationsState.value.drop(toClean) + notification
					} else {
						notificationsState.value + notification
					}
			}
		}
	}

	// Replaces the data of the newest notification whose data equals original, and raises its
	// level to Error when error is true. Meant for notifications whose content changes after they
	// were posted.
	suspend fun notificationUpdateData(original: Any?, updated: Any, error: Boolean) {
		// The notification may not have been added yet, so retry for a while
		var toUpdate = notifications.indexOfLast { it.data == original }
		// One check before the loop plus up to ten more, 100 ms apart, gives the asynchronous
		// append in notification about a second to land.
		var tries = 0
		while(toUpdate < 0 && tries < 10) {
			toUpdate = notifications.indexOfLast { it.data == original }
			tries++
			delay(100.milliseconds)
		}

		// Gives up with a console line rather than an exception.
		if(toUpdate < 0) {
			println("Notification not found after $tries tries: $original")
			return
		}

		val old = notifications[toUpdate]
		// The copy keeps the old level unless error is true; an error is never lowered back.
		val toInsert = old.copy(level = if(error) NotificationLevel.Error else old.level, data = updated)

		notificationsMutex.withLock {
			// Looked up again under the lock, since the list may have been trimmed or cleared
			// since the unlocked search; a vanished entry is left alone.
			val index = notificationsState.value.indexOf(old)
			if(index < 0) return
			notificationsState.value =
				ArrayList(notificationsState.value).apply { set(index, toInsert) }
			// Keeps an expanded notification expanded after its entry is replaced.
			if(old in detailedNotifications) detailedNotifications = detailedNotifications - old + toInsert
		}
	}

    // Clears through the same mutex as notification, so an append already queued cannot bring back
    // the old list.
    fun clearNotifications() = launch {
        notificationsMutex.withLock {
            notificationsState.value = emptyList()
            lastSeenNotification = null
            notificationsSeen = true
        }
    }

    // Maps parser severities onto the three notification levels; Information and Hint both become
    // Info.
    fun handleError(e: ParsingError) {
        val notificationLevel =
            when (e.severity) {
                Severity.Severe -> NotificationLevel.Error
                Severity.Warning -> NotificationLevel.Warning
                Severity.Information -> NotificationLevel.Info
                Severity.Hint -> NotificationLevel.Info
            }

        notification(notificationLevel, e.message, e)
    }

    // With no seen marker everything is unseen. If the marker has been trimmed away, indexOf gives
    // -1 and the sublist starts at 0, so the whole list counts as unseen.
    fun unseenNotifications(): List<Notification> =
        if (lastSeenNotification == null)
            notifications
        else
            notifications.subList(notifications.indexOf(lastSeenNotification) + 1, notifications.size)

    /* Resource sets and sources */

    val resourceSets: Map<String, Path>
        get() = buildMap {
            // Resource sets from the services come first; environment resources from settings are
            // put after them and win on equal keys, with app variables expanded in their paths.
            putAll(services.resourceSetsMap)
            settings.environment.resources.forEach { put(it.key, it.value.expandAppVariables(this)) }
        }

    // Gives the file that stands for a service source, caching the choice per source in
    // serviceSourceCache.
    fun concatenatedFileFromSource(source: ServiceSource, write: Boolean = true): Path {
        // A single model file without environment is used as is; otherwise all files
        // are concatenated into a temporary file.
        val concatenatedFile = serviceSourceCache.getOrPut(source) {
            // A lone model file with no environment is used in place; anything else gets a new
            // temporary file in the app's tmp directory, deleted when the JVM exits.
            if (source.model.size == 1 && source.environment.isEmpty()) source.model.first()
            else newTmpFileName("concatenated_model_", source.extension)
                .toPath()
                .let { config.actualTmpDirectory.resolve(it) }
                .also { it.toFile().deleteOnExit() }
        }

        // The cached model file itself is never rewritten. A temporary file is rewritten on every
        // call with write true, so edits to the parts are picked up.
        if (write && source.model.firstOrNull() != concatenatedFile) {
            val files = source.model + source.environment
            files.forEach { fileInfoCache.registerPathToWatch(it) }
            // Models come before environment files, joined by single newlines: models a and b with
            // environment e give "a\nb\ne".
            val text = files.joinToString("\n") { it.toFile().readText() }
            concatenatedFile.writeText(text)
        }

        return concatenatedFile
    }

    /* Keyboard */

    fun KeyEvent.isNativeControl(): Boolean =
        if (isMacOS) isMetaPressed else isCtrlPressed

    // Fires on key release only. The shortcut's key is uppercased before comparing codes, so 's'
    // matches key code 83, and control, shift and alt must each match exactly, so an extra
    // modifier prevents a match.
    fun ShortcutDescription.isActivated(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyUp &&
            event.key.nativeKeyCode == actualKey.uppercaseChar().code &&
            event.isNativeControl() == control &&
            event.isShiftPressed == shift &&
            event.isAltPressed == alt

    // Returns true when any shortcut matched, so the caller can treat the event as consumed.
    fun globalKeyboardShortcut(event: KeyEvent): Boolean {
        // Both lists are searched, but an operation shortcut takes precedence; a service shortcut
        // only launches when no operation matched.
        val opEntry = services.operationShortcuts.find { it.first.isActivated(event) }
        val serviceEntry = services.serviceShortcuts.find { it.first.isActivated(event) }

        when {
            opEntry != null -> {
                // Operations found in the api's hosted table run inside an anonymous run; others
                // go through launchOperation.
                val hosted = api.hosted[opEntry.second.operation.qualifiedName]
                if (hosted == null) {
                    launchOperation(opEntry.second)
                } else {
                    launchAnonymous("Operation ${opEntry.second.operation}") {
                        it.runGlobalKeyboardShortcut(this@MuiApp, hosted, opEntry)
                    }
                }
            }

            // Launched with the default source and presented.
            serviceEntry != null ->
                launchService(serviceEntry.second)
        }

        // Also true when both matched, though only the operation was started.
        return opEntry != null || serviceEntry != null
    }

    /* Runs */

    suspend fun getRuns(): List<MptRun> = runMutex.withLock { runsState.value.toList() }

    // Appends under runMutex; run calls this before handing the run to the services.
    suspend fun addRun(run: MptRun) {
        runMutex.withLock { runsState.value = runsState.value + run }
    }

    // Goes through removeRuns so a single run is disposed the same way as a batch.
    suspend fun removeRun(run: MptRun) {
        removeRuns(listOf(run))
    }

    // Disposes each run first, then drops them all from the run list under the lock.
    suspend fun removeRuns(runs: List<MptRun>) {
        // Disposal happens outside runMutex; the lock is held only for the list update.
        runs.forEach { it.dispose() }
        runMutex.withLock {
            runsState.value = runsState.value - runs
        }
    }

    // Takes the current list as the batch, so every run known at that moment is disposed and
    // removed.
    suspend fun clearRuns() = removeRuns(runsState.value)

    // Service runs whose service is not in the hidden category.
    val serviceRuns: List<ServiceRun> get() = runsState.value
        .filterIsInstance<ServiceRun>()
        .filter { !it.service.presentation.categories.contains(services.hiddenCategory) }

    // Filters the current run list on every read; nothing is cached.
    val scriptRuns: List<ScriptRun> get() = runsState.value.filterIsInstance<ScriptRun>()

    val searchRuns: List<SearchRun> get() = runsState.value.filterIsInstance<SearchRun>()

    val testSetRuns: List<TestSetRun> get() = runsState.value.filterIsInstance<TestSetRun>()

    /* Settings */

    var settings: Settings
        get() = api.settings.value
        set(value) {
            // Writes into the current api, so a reload that replaces api also replaces the
            // settings seen here.
            api.settings.value = value
        }

    // Read through settings, so it follows the current api.
    val experimental: Boolean get() = settings.developer.experimental

    // Comes from the current api and changes with it on reload.
    override val theme: Theme
        get() = api.theme

    /* Tabs */

    val filesTabIsOpen: Boolean
        get() = FilesTab in westTabs.tabs

    // True only while the workspace tab is among the west tabs.
    val projectTabIsOpen: Boolean
        get() = WorkspaceTab in westTabs.tabs

    // Every TabName maps to one fixed singleton tab.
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
            // The three fixed west tabs; any other tab without a case here has no fixed set.
            WorkspaceTab, FilesTab, SearchTab -> westTabs
            AboutTab, NotificationsTab, SettingsTab -> centerTabs
            is ServicesTab -> eastTabs
            else -> null
        }

    @Composable
    fun ViewCenterTabs() = ClassicTabs(this, centerTabs)

    // Searches center, then west, then east, returning the first tab with the uuid.
    fun tab(uuid: UUID): Tab<MuiApp>? = listOf(centerTabs, westTabs, eastTabs).firstNotNullOfOrNull { tabs ->
        tabs.tabs.firstOrNull { it.uuid == uuid }
    }

    // Each place maps to one of the three tab sets.
    fun tabsFor(place: TabPlace): MutableTabs<MuiApp> = when (place) {
        TabPlace.West -> westTabs
        TabPlace.Center -> centerTabs
        TabPlace.East -> eastTabs
    }

    // The tab-set operations below take tabMutex, so concurrent callers change the sets one at a
    // time.
    suspend fun tabs(place: TabPlace): List<Tab<MuiApp>> = tabMutex.withLock {
        tabsFor(place).tabs
    }

    // Closes whatever is active in the chosen set.
    suspend fun closeActive(place: TabPlace): Unit = tabMutex.withLock {
        tabsFor(place).closeActive()
    }

    suspend fun closeAll(place: TabPlace): Unit = tabMutex.withLock {
        tabsFor(place).closeAll()
    }

	// Activation and closing go through the same lock as the list and replace operations.
	suspend fun activateTab(tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		tabsFor(place).activate(tab, this)
	}
	suspend fun closeTab(tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		tabsFor(place).close(tab)
	}
	// The new tab takes the old one's place in the chosen set.
	suspend fun replaceTab(old: Tab<MuiApp>, tab: Tab<MuiApp>, place: TabPlace): Unit = tabMutex.withLock {
		val tabs = tabsFor(place)
		tabs.replace(old, tab, this)
	}

    /* Dialogs and pickers */

	// Locks a fresh mutex twice: the second lock suspends until closeDialog unlocks it
	suspend fun <T> openDialog(dialog: Dialog<T>): T {
		// A fresh mutex per dialog, so closing one dialog never releases another.
		val mutex = Mutex()
		// The first lock cannot wait, as no one else has this mutex yet.
		mutex.lock()
		// Only with the developer setting is the dialog also shown as a center tab; the tab
		// receives the same mutex.
		if(settings.developer.tabDialogs)
			centerTabs.open(DialogTab(dialog, mutex), this)
		// Registered before waiting, so closeDialog can find and unlock it while this coroutine is
		// suspended.
		dialogs[dialog] = mutex
		// Suspends until closeDialog unlocks the mutex.
		mutex.lock()
		// Read after the unlock, so it holds what the dialog stored before closing.
		return dialog.value
	}

	// Unlocks and unregisters the dialog if it is open, then closes its center tab if one exists.
	fun closeDialog(dialog: Dialog<*>) {
		// A second call finds no entry, so the mutex is unlocked at most once.
		dialogs[dialog]?.also {
			it.unlock()
			dialogs -= dialog
		}
		// Runs even when the dialog was not registered, so a stray tab is still closed.
		centerTabs.tabs.filterIsInstance<DialogTab<*>>()
			.firstOrNull { it.dialog == dialog }?.actualClose(centerTabs)
	}

	// Returns null when the user cancels; the title defaults to "Select a directory".
	suspend fun newDirectoryPicker(title: String? = null, initialDirectory: Path? = null): Path? {
		return FileKit.openDirectoryPicker(initialDirectory?.toFile()?.let { PlatformFile(it) }, FileKitDialogSettings(title ?: "Select a directory"))?.path?.toPath()
	}
	// Extensions may be given with or without a dot: ".png" and "png" both become the filter
	// "png". A null list means no filter, and the default title lists the extensions, e.g. "Select
	// a file (.png, .jpg)".
	suspend fun singleFilePicker(title: String? = null, extensions: List<String>? = null, initialDirectory: Path? = null): Path? {
		return FileKit.openFilePicker(FileKitType.File(extensions?.map { it.substringAfter(".") }?.toSet()), FileKitMode.Single, initialDirectory?.toFile()?.let { PlatformFile(it) }, FileKitDialogSettings(title ?: "Select a file${extensions?.joinToString(prefix = " (", postfix = ")") ?: ""}"))?.path?.toPath()
	}

    // Same filter and title rules as singleFilePicker but allows several files; null on cancel.
    suspend fun multipleFilesPicker(
        title: String? = null,
        extensions: List<String>? = null,
        initialDirectory: Path? = null,
    ): List<Path>? {
        val files = FileKit.openFilePicker(
            FileKitType.File(extensions?.map { it.substringAfter(".") }?.toSet()),
            FileKitMode.Multiple(),
            initialDirectory?.let { PlatformFile(it.toFile()) },
            FileKitDialogSettings(
                title ?: ("Select files " + (extensions?.joinToString(prefix = " (", postfix = ")") ?: ""))
            ),
        )
        return files?.map { it.path.toPath() }
    }

    // The suggested name is basename followed by extension, so "report" and ".md" give
    // "report.md"; null on cancel.
    suspend fun saveFilePicker(
        basename: String,
        extension: String,
        initialDirectory: Path? = null,
    ): Path? {
        val file = FileKit.openFileSaver(
            suggestedName = basename + extension,
            directory = initialDirectory?.let { PlatformFile(it.toFile()) },
        )
        return file?.path?.toPath()
    }

    /* Editors and model tabs */

    fun openTab(item: Item) {
        // Reuses an open model tab showing the same item, matched by uuid.
        val openTab = centerTabs.tabs.filterIsInstance<ModelTab>().firstOrNull { it.item?.uuid == item.uuid }
        if (openTab != null) {
            openModelTab(openTab)
        } else {
            // Otherwise the item type chooses the view: path and project items open editors,
            // search items open at the match position, results open their run, other items launch
            // their onClick operation with arguments built by the context's openTab, and internal
            // items do nothing.
            when (item) {
                is PathItem -> openEditor(item.path, null, item)
                is ProjectItem -> openEditor(item.element, item)
                is SearchItem -> openEditor(item.search.position, item)
                is ResultItem -> openRun(item.result, item)
                is OtherItem -> launchOperation(item.onClick) { it.openTab(item) }
                is InternalItem -> {}
            }
        }
    }

    fun openEditor(
        path: Path,
        line: Int?,
        item: Item?,
    ) {
        // App variables in the path are expanded against resourceSets before the position is
        // built.
        openEditor(Position(path.expandAppVariables(resourceSets), line ?: 1), item)
    }

    // The scroll target is the line number as a string; nothing opens when tabFor has no tab for
    // the path.
    fun openEditor(
        position: Position,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(
        position.path.expandAppVariables(resourceSets),
        item
    )?.let { openModelTab(it)?.apply { scrollTo(position.line.toString()) } }

    // Opens whatever tab tabFor chooses for the element, or nothing when it has none.
    fun openEditor(
        element: Element,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(element, item)?.also { openModelTab(it) }

    // The editor kind follows the model's extension, as chosen in tabFor.
    fun openEditor(
        model: TextEditorModel,
        item: Item?,
    ): Tab<MuiApp>? = tabFor(model, item)?.also { openModelTab(it) }

    // Returns the tab that ends up shown, which may be an existing one rather than the tab passed
    // in.
    private fun openModelTab(tab: ModelTab): Tab<MuiApp>? {
        // Tabs are matched by model equality, so the same file or run is never opened in two tabs
        // here.
        val openEditor = centerTabs.tabs.firstOrNull { it is ModelTab && it.model == tab.model }
        return if (openEditor != null) {
            centerTabs.activate(openEditor, this)
            openEditor
        } else {
            centerTabs.open(tab, this)
        }
    }

    // Finds the service run by the result's uuid among visible service runs; if none matches,
    // nothing opens.
    fun openRun(
        run: ServiceResult,
        item: Item?,
    ): Tab<MuiApp>? {
        // The stored uuid string is parsed before comparing against run uuids.
        val uuid = parseUuid(run.uuid)
        return serviceRuns.firstOrNull { it.uuid == uuid }?.let { tabFor(it, item) }?.also {
            openModelTab(it)
        }
    }

    // Opens the run's tab, or nothing for run kinds tabFor does not handle.
    fun openRun(
        run: MptRun,
        item: Item?,
    ): Tab<MuiApp>? {
        return tabFor(run, item)?.also { openModelTab(it) }
    }

    // Shows a run in the center, preferring an existing tab for it and otherwise reusing a tab of
    // an equivalent service.
    fun presentRun(
        run: MptRun,
        item: Item?,
    ) {
        val openRun = centerTabs.tabs.firstOrNull { it is ServiceRunTab && it.model == run }
        if (openRun != null) {
            centerTabs.activate(openRun, this)
        } else {
            // Most recent matching service tab, replaced by the new run's tab
            val tab = if (run is ServiceRun) {
                // Only tabs whose run is still among the visible service runs are candidates; the
                // newest by status timestamp wins.
                centerTabs.tabs.asSequence()
                    .filterIsInstance<ServiceRunTab>()
                    .filter { it.model.service.isEquivalent(run.service) }
                    .filter { it.model in serviceRuns }
                    .maxByOrNull { it.model.status.timeStamp }
            } else {
                null
            }
            // Nothing changes when the run kind has no tab.
            val modelTab = tabFor(run, item)
            if (modelTab != null) {
                if (tab != null) {
                    centerTabs.replace(tab, modelTab, this)
                } else {
                    centerTabs.open(modelTab, this)
                }
            }
        }
    }

    // Content over 100,000 characters, e.g. 150,000, gets no highlighter; the language is picked
    // from the element's name.
    fun contentTextModel(element: ContentElement): ContentTextModel {
        // No syntax highlighting for very large content
        val factory = if (element.content.length > 100000) {
            null
        } else {
            SyntaxHighlighter(LanguageFactory.getFor(element.name, this), theme)
        }
        return ContentTextModel(element, factory)
    }

    // Chooses the view for an element; HTTP elements never get a tab.
    fun tabFor(
        element: Element,
        item: Item?,
    ): ModelTab? = when (element) {
        is Project ->
            element.readme
                .let {
                    // A project opens its readme if it has one, otherwise its path; with neither,
                    // no tab.
                    if (it != null) {
                        tabFor(it, item)
                    } else if (element.path != null) {
                        tabFor(element.path, item)
                    } else {
                        null
                    }
                }

        is FileElement -> tabFor(element.path, item)
        is FilePartElement -> tabFor(element.path, item)
        is HttpElement -> null
        is ContentElement -> tabFor(contentTextModel(element), item)
    }

    // Reads the whole file when the model is built and highlights by the file's name.
    private fun pathTextModel(path: Path) = PathTextModel(
        path = path,
        initialContent = path.readText(),
        syntaxHighlighter = SyntaxHighlighter(LanguageFactory.getFor(path.name, this), theme)
    )

    // The extension is lowercased first, so "photo.PNG" opens the image viewer. A directory gives
    // null; any other file opens as text.
    fun tabFor(path: Path, item: Item? = null): ModelTab? =
        when (path.getExtension().lowercase()) {
            in imageExtensions -> ImageViewer(path, item)
            in pdfExtensions -> PdfViewerTab(path, item)
            else ->
                if (!path.isDirectory) {
                    tabFor(pathTextModel(path), item)
                } else {
                    null
                }
        }

    // Only service and test-set runs have a tab; all other run kinds give null.
    fun tabFor(run: MptRun, item: Item? = null): ModelTab? =
        when (run) {
            is ServiceRun -> ServiceRunTab(run, item)
            is TestSetRun -> TestSetRunTab(run, item)
            else -> null
        }

    // Markdown files open in the viewer, ".mpts" files in the script editor, everything else in
    // the plain text editor.
    fun tabFor(model: TextEditorModel, item: Item? = null): ModelTab =
        when (model.extension) {
            in markdownExtensions -> MarkdownViewerTab(model, item)
            in mptsExtensions -> ScriptEditorTab(model, item)
            else -> TextEditorTab(model, item)
        }

    /* Links */

    override fun openUri(uri: String) {
        // Parsed up front, but only used after the anchor and web checks have failed.
        val muiUri = uri.parseMuiUri()
        when {
            // An anchor scrolls the primary selected center tab to the anchor, after activating
            // it.
            uri.startsWith("#") ->
                centerTabs.selection.primary?.let {
                    centerTabs.activate(it, this)
                    it.scrollTo(uri)
                }
            // Web links go to the platform handler; with no handler set, nothing happens.
            uri.startsWith("http://") || uri.startsWith("https://") ->
                platformUriHandler?.openUri(
                    uri
                )
            // A service link finds the service by path and starts or reuses its run, presenting it
            // unless the URI says otherwise.
            muiUri != null && muiUri.protocol == UriProtocol.Service -> {
                getServiceDescriptionForUri(muiUri)?.also { serviceDescription ->
                    launch {
                        getServiceRun(serviceDescription, true, muiUri.present ?: true)
                    }
                }
            }
            // A menu link is a slash-separated path through the menu bar, and the action, state or
            // service it reaches is launched.
            muiUri != null && muiUri.protocol == UriProtocol.Menu -> {
                // Each segment is URL-decoded, so "File/Open%20Recent" becomes ["File", "Open
                // Recent"].
                val path = muiUri.path.split("/").map { it.decodeURLPart() }
                // A path that reaches no launchable entry does nothing.
                when (val elem = menuBar.find(path, this)) {
                    is MenuAction -> launchOperation(elem.op)
                    is MenuState -> launchOperation(elem.op)
                    is MenuService -> launchService(elem.service, elem.forcedSource)
                    else -> {}
                }
            }
            else -> openEditor(
                uri.expandAppVariables(this@MuiApp.resourceSets)
                    .resolvePath(this, (centerTabs.selection.primary as? ModelTab)?.path), null, null
            )
        }
    }

    // Opens or activates the settings tab in the center set.
    fun openSettings() {
        centerTabs.open(SettingsTab, this)
    }

    // Opening the notifications view marks all current notifications as seen.
    fun openActivity() {
        centerTabs.open(NotificationsTab, this)
        lastSeenNotification = notifications.lastOrNull()
        notificationsSeen = true
    }

    // The east tabs are built from these services tabs.
    var servicesTabs: List<ServicesTab>
        get() = servicesTabsState.value
        // The east tabs are touched only when the list really changes, and then replaced as a
        // whole.
        internal set(value) {
            if (servicesTabsState.value != value) {
                servicesTabsState.value = value
                eastTabs.replaceAll(value, this)
                // Activates the first tab when none is active, so the east side is never left
                // blank while tabs exist.
                if (eastTabs.active == null && value.isNotEmpty()) {
                    eastTabs.activate(value.first(), this)
                }
            }
        }

    // Set by startup and reload; unchanged lists are ignored.
    var menuBar: List<MenuElement>
        get() = menBarState.value
        internal set(value) {
            if (menBarState.value != value) {
                menBarState.value = value
            }
        }

    /* Launching and running */

    fun launch(run: MptRun, onExecutionComplete: suspend (List<Value>, Value) -> Unit = { _, _ -> }) {
        // The job is stored on the run so it can be cancelled through the run.
        run.job =
            newScope().launch {
                // Each launch gets a new scope, so one run failing does not cancel others.
                try {
                    run(run)
                    // Only called after a normal finish, with NullValue when the run left no
                    // result.
                    onExecutionComplete(run.arguments, run.result ?: NullValue)
                } catch (throwable: Throwable) {
                    // Cancellation is rethrown so the job still ends as cancelled; every other
                    // throwable becomes a reported error.
                    if (throwable is CancellationException) {
                        throw throwable
                    } else {
                        handleError(throwable)
                    }
                }
            }
    }

    // Looks the service up by the URI's path as a name in the loaded modules.
    fun getServiceDescriptionForUri(uri: MuiUri) = services.mpt.valueForName(uri.path)?.toServiceDescription()

    // Finds an existing run for the service on the current project sources, or creates one; launch
    // and present control whether it runs and is shown.
    fun getServiceRun(
        service: ServiceDescription,
        launch: Boolean = false,
        present: Boolean? = null
    ): ServiceRun? {
        // Source files are the project elements with the service's extensions, as local paths; a
        // service without a source uses none.
        val sourceFiles = if (service.source is NoSource) emptySet() else project.collectElements(service.source.extensions).toLocalPath(project, false, this)
        // Unique services are never matched here; for others only equivalent runs on exactly the
        // same file set count, newest first.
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
        // An up-to-date run is returned as is; a stale one is rerun only when launching.
        val result = when {
            existing != null && !existing.sourceChanged -> existing
            existing != null -> {
                if (launch) {
                    launch {
                        run(existing)
                    }
                }
                existing
            }
            // With no reusable run, a new one is created only when launching; a null present means
            // it is presented by the run itself, a true one below (once, not by both at a time).
            launch && canRunService ->
                service.toRun(this@MuiApp, presentRun = present == null).also {
                    // New runs count towards the unlicensed limit: with serviceCalls at 0, 1 and 2
                    // a run starts, at 3 none does.
                    serviceCalls++
                    launch(it)
                }
            else -> null
        }
        // present false or null leaves presenting to the run itself or to no one.
        if (result != null && present == true) {
            presentRun(result, null)
        }
        return result
    }

    // Starts a new run of the service when the licence or call limit allows; otherwise does
    // nothing.
    fun launchService(
        service: ServiceDescription,
        forcedSource: ServiceSource? = null,
        presentRun: Boolean = true,
        parent: MptRun? = null
    ) {
        // The call is counted before the run is built.
        if (canRunService) {
            serviceCalls++
            if (service.unique) {
                // For a unique service an existing equivalent run is presented first; a new run is
                // still created and launched afterwards.
                serviceRuns.find { it.service.isEquivalent(service) }?.also {
                    if (presentRun) {
                        presentRun(it, null)
                    }
                }
            }
            // The forced source, when given, replaces the one the service would pick.
            service.toRun(this@MuiApp, forcedSource, null, presentRun, parent).also {
                launch(it)
            }
        }
    }

    // Wraps a block in an anonymous run with a label and launches it in its own scope.
    fun launchAnonymous(
        label: String,
        onExecutionComplete: suspend (List<Value>, Value) -> Unit =
            { arguments, returnValue -> },
        block: suspend (MptExecutionContext) -> Value
    ) {
        launch(AnonymousRun(this, label, block = block), onExecutionComplete)
    }

    // Runs an operation with arguments built on demand inside the run; by default there are none.
    fun launchOperation(
        operation: OperationValue,
        onExecutionComplete: suspend (List<Value>, Value) -> Unit =
            { arguments, returnValue -> },
        argumentsBuilder: suspend (EvaluationContext) -> List<Value> = { emptyList() },
    ) {
        // Goes through launch, so errors are reported and the completion callback gets arguments
        // and result.
        launch(OperationRun(this, operation, null, argumentsBuilder), onExecutionComplete)
    }

    // Plain coroutine launch, by default in a new scope per call.
    fun launch(
        scope: CoroutineScope = newScope(),
        block: suspend CoroutineScope.() -> Unit,
    ) {
        scope.launch { block() }
    }

    // Runs in the calling coroutine and returns the run's value.
    suspend fun run(run: MptRun): Value {
        // Wait for any reload in progress to finish before starting a new run.
        ensureNotReloading()

        // Registered on the run's own app before execution starts.
        run.app.addRun(run)
        // The current services execute the run, so a run started after a reload uses the new
        // modules.
        return services.run(run)
    }

    // Like launchAnonymous, but suspends for the result and lets exceptions reach the caller.
    suspend fun runAnonymous(
        label: String,
        block: suspend (MptExecutionContext) -> Value
    ): Value = run(AnonymousRun(this, label, block = block))

    // Like launchOperation, but suspends for the result and lets exceptions reach the caller.
    suspend fun runOperation(
        operation: OperationValue,
        argumentsBuilder: suspend (EvaluationContext) -> List<Value> = { emptyList() }
    ): Value = run(OperationRun(this, operation, null, argumentsBuilder))

    /**
     * Computes the integral checksum.
     *
     * @param modes Model and/or UI.
     */
    override fun checksum(modes: Set<Checksum>): Long {
        // Each part adds 31 times its hash to a running sum, so the result does not depend on the
        // order of entries and Long overflow simply wraps.
        var result = 7L
        // Every reload that changes the services' timestamp changes the checksum, in any mode.
        result += 31 * services.timestamp
        if (Checksum.Model in modes) {
            for ((key, value) in states) {
                result += 31 * key.hashCode()
                result += 31 * value.hashCode()
            }
            result += 31 * projectChanged.hashCode()
        }
        if (Checksum.Model in modes) {
            for (it in serviceRuns) result += 31 * it.status.status.hashCode()
            for (it in searchRuns) result += 31 * it.status.hashCode()
            for (it in scriptRuns) result += 31 * it.status.status.hashCode()
            for (it in detailedServices) result += 31 * it.hashCode()
        }
        if (Checksum.Ui in modes) {
            result += 31 * westTabs.checksum
            result += 31 * centerTabs.checksum
            result += 31 * eastTabs.checksum
            // Notifications contribute only empty against non-empty, so a new entry in a non-empty
            // list does not change the checksum.
            result += 31 * (if (notifications.isEmpty()) 0 else 1)
            for (it in detailedNotifications) {
                result += 31 * it.hashCode()
            }
        }
        if (Checksum.Model in modes) {
            result += 31 * fileInfoCache.checksum
        }
        return result
    }

    /**
     * Suspends until no reload holds the reload mutex.
     */
    suspend fun ensureNotReloading() {
        // Locks and unlocks at once: it returns immediately when no reload is running, and
        // otherwise waits for that reload to finish.
        reloadMutex.withLock { }
    }

    /* Reload and exit */

    suspend fun reloadModules() {
        // The licence is checked again before taking the lock.
        updateLicense()
        // The calling coroutine's job is the owner, so a nested reload from the same coroutine fails
        // with IllegalStateException instead of deadlocking. Concurrent reloads wait their turn.
        reloadMutex.withLock(currentCoroutineContext()[Job]) {
            // Visible to the UI for the duration of the reload.
            reloading = true
            val mark = TimeSource.Monotonic.markNow()
            runWithCatch {
                // Everything is built before any field is assigned, so a failure while loading
                // leaves the old services, api and detailed services in place.
                val newMpt = newMpt(config)
                val newServices = Services(config, newMpt)
                // Keep the detailed views on the equivalent services of the reloaded modules
                val newDetailedServices = detailedServices.mapNotNull { old -> newServices.services.firstOrNull { it.isEquivalent(old) } }.toSet()
                val newApi = Api(newServices, this)

                // Services, detailed services and api are assigned together, so they always come
                // from the same load.
                services = newServices
                detailedServices = newDetailedServices
                api = newApi
                registerServicesErrors()
            }
            // Tabs, menu bar and start operations are rebuilt from the services now in place, each
            // step failing on its own.
            runWithCatch {
                servicesTabs = services.buildServicesTabs(this)
            }
            runWithCatch {
                menuBar = services.buildMenuBarFromContributors(this)
            }
            runWithCatch {
                services.runStartOperations(this, true)
            }
            // The time covers the whole reload, from taking the lock to finishing the start
            // operations.
            val duration = mark.elapsedNow()
            reloading = false
            notification(NotificationLevel.Info, "Modules reloaded in ${duration.inWholeMilliseconds} ms")
        }
    }

    // Each error reported by the loaded modules becomes a notification through handleError.
    private fun registerServicesErrors() {
        services.mpt.getErrors().forEach { handleError(it) }
    }

    // Does nothing when no focus listeners are registered; otherwise runs them in an anonymous
    // run.
    fun onWindowsFocusChange(focus: Boolean) {
        val listeners = services.onWindowsFocus
        if (listeners.isNotEmpty()) {
            // The listeners receive the focus flag as their only value.
            val values = listOf(focus.value)
            if (values.isNotEmpty()) {
                launchAnonymous("Focus Event") {
                    it.runWindowFocusListeners(listeners, values)
                }
            }
        }
    }

    // Blocks the calling thread until the exit operations have run.
    fun blockingExit() {
        runBlocking { exit() }
    }

  // Runs the exit operations, ending the process with code 0 only when they allow it.
  suspend fun exit() {
    val quit = services.runExitOperations(this@MuiApp)
    // When exit is refused, the app keeps running and warns instead.
    if (quit) exitProcess(0)
    notification(NotificationLevel.Warning, "Exiting was blocked by @OnExit operation")
  }

  // Runs one step so that a failure is reported and the caller can continue with the next step.
  suspend fun runWithCatch(block: suspend () -> Unit) {
    try {
      block()
    } catch (e: CancellationException) {
      println("CancellationException caught in runWithCatch")
      throw e
    } catch (e: Throwable) {
      // Any other throwable, errors included, becomes a reported error and is not rethrown.
      handleError(e)
    }
  }

  // Shown in the center when no tab is open (AddServicesTab): the greyed application icon and the
  // quick-start text.
  @Composable
  internal fun centerTabsContent(app: MuiApp) {
    // Fills the center with the medium background colour and centres a 300 dp column.
    Box(
      modifier = Modifier.fillMaxSize().background(app.theme.colors.backgroundMedium),
      contentAlignment = Alignment.TopStart
    ) {
      Column(
        modifier = Modifier.align(Alignment.Center).width(300.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // Without an icon, a 250 dp spacer keeps the quick-start text in the same place.
        val painter = app.main.LoadAppIcon()
        if (painter != null) {
          // Greyscale version of the application icon
          val colorMatrix = ColorMatrix()
          // Saturation 0 makes the icon grey; it is also drawn at half opacity.
          colorMatrix.setToSaturation(0f)
          val filter = ColorFilter.colorMatrix(colorMatrix)
          Image(
            painter = painter,
            contentDescription = "Application",
            modifier = Modifier.width(250.dp),
            alpha = 0.5f,
            colorFilter = filter
          )
        } else Spacer(Modifier.size(250.dp))
        // Quick-start markdown is shown only when the app description provides it.
        app.config.app.quickStart?.let {
          MarkdownView(it, app)
        }
      }
    }
  }
}
