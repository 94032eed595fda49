package com.sellefen.mpt.ui.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.UriHandler
import com.sellefen.diagram.KeyboardModifiers
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.Logger
import com.sellefen.mpt.exe.hosted.currentPlatform
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.MuiStart
import com.sellefen.mpt.ui.license.LicenseVerificationResult
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.service.Api
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.mpt.ui.tab.AddServicesTab
import com.sellefen.mpt.ui.tab.FilesTab
import com.sellefen.mpt.ui.tab.SearchTab
import com.sellefen.mpt.ui.tab.ServicesTab
import com.sellefen.mpt.ui.tab.WorkspaceTab
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.mpt.ui.view.dialog.Dialog
import com.sellefen.widget.App
import com.sellefen.widget.Notification
import com.sellefen.widget.NotificationLevel
import com.sellefen.widget.icon.ComposedIcon
import com.sellefen.widget.tab.MutableTabs
import com.sellefen.widget.tab.Tabs
import com.sellefen.widget.tab.mutableTabs
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.SerializationException
import mui.MenuElement
import mui.Project
import mui.ServiceDescription
import mui.ServiceSource
import mui.UserKind
import okio.Path

open class MuiApp(val main: MuiStart, startServices: Services,
             val notificationHandler: (Notification) -> Unit = { }
) : App, UriHandler {

   // Global Config
    val config = main.mui
    // Starts as Missing, so licenseOk and canRunService see no license until the background
    // updateLicense call finishes.
    var licenseResult: LicenseVerificationResult by mutableStateOf(LicenseVerificationResult.Invalid.Missing)
    // Counted against the unlicensed limit: at 3 calls, canRunService turns false unless the
    // license is valid.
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
    val detailedServices by mutableStateOf<Set<ServiceDescription>>(setOf())

    /* Notifications */

    private val notificationMaxCount = 2000
    private var notificationsSeen by mutableStateOf(true)
    private var lastSeenNotification by mutableStateOf<Notification?>(null)
    private val notificationsMutex = Mutex()
    private val notificationsState = mutableStateOf(emptyList<Notification>())
    private var detailedNotifications by mutableStateOf(emptySet<Notification>())

    /* Tabs */

    private val tabMutex = Mutex()
    private val westTabs = mutableTabs(listOf(WorkspaceTab, FilesTab, SearchTab))
    // The content lambda reads centerTabs itself. With no tabs or no selection, a tab set holding
    // only AddServicesTab is shown.
    private val centerTabs: MutableTabs<MuiApp> = mutableTabs {
        val selection = centerTabs.selection
        if (emptyTabs || selection == null) {
            Tabs(this, listOf(AddServicesTab), AddServicesTab, true) { centerTabs }
        } else {
            selection.Content(this)
        }
    }
    private val eastTabs = mutableTabs<MuiApp>()

    val fileInfoCache = FileInfoCache(newScope())

    /**
     * Cached images by path
     */
    val imageCache: Map<Path, ImageBitmap> = mutableStateMapOf()

    /**
     * A map of cached image bitmaps of icons, where the [ComposedIcon] is the icon, and
     * its cache counterpart is an [ImageBitmap]
     */
    val iconCache: Map<ComposedIcon, ImageBitmap> = mutableStateMapOf()

    /**
     * A map of source paths for service sources.
     */
    val serviceSourceCache = mutableStateMapOf<ServiceSource, Path>()

    // This is a prefix match on the platform identifier string.
    val isMacOS = currentPlatform().startsWith("macosx")

    val states = mutableStateMapOf<String, Value>()
    // This is a val, so Api is built once from the services given at construction. Reassigning
    // services later does not rebuild it.
    val api by mutableStateOf(Api(services, this))
    // Read through api, so it follows the project state held by Api.
    val project: Project by api.project
    private val runMutex = Mutex()
    private val runsState = mutableStateOf(listOf<MptRun>())
    private val imageExtensions = setOf(".jpg", ".jpeg", ".png", ".bmp", ".gif")
    private val markdownExtensions = setOf(".md", ".markdown")
    private val pdfExtensions = setOf(".pdf")
    private val mptsExtensions = setOf(".mpts")

    // Logger that forwards its messages as notifications
    private val notificationLogger = object : Logger {
        // newLine is not used, because each message becomes its own notification. FormattedText
        // keeps a console string as the label and the rich content beside it.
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
    private var reloading by mutableStateOf(false)
    private val reloadMutex = Mutex()

    private val shutdownHook = object : Thread("Closing AI Services") {
        override fun run() {
            runBlocking {
            }
        }
    }
    
    init {
        // One hook is registered for each instance, and it stays registered for the life of the
        // JVM.
        Runtime.getRuntime().addShutdownHook(shutdownHook)

        // startup work runs in the background, each step with its own error handling
        newScope().launch {
            // Runs first on the background scope, before the service error registration.
            updateLicense()
            registerServicesErrors()
            runWithCatch { }
            runWithCatch { }
            runWithCatch { }
        }
    }

    fun updateLicense() {
        try {
            licenseResult = config.checkLicense()
        } catch (e: SerializationException) {
            // Handle the case where the license file itself is corrupted
            val type = e::class.simpleName ?: "Error"
            // Turns the class name into words: "MissingFieldException" becomes "Missing field
            // exception". A space is added before each capital except the first, and that capital
            // is lowercased.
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
            handleError(e)
        }
    }

    val licenseOk: Boolean
        get() = licenseResult is LicenseVerificationResult.Valid

    // False for any invalid license. It is true only when a valid license's claims name an
    // Evaluator.
    val evaluationLicense: Boolean
        get() = (licenseResult as? LicenseVerificationResult.Valid)?.claims?.kind == UserKind.Evaluator

    /**
     * Services can run freely with a valid license; otherwise only while fewer than
     * three service calls have been made.
     */
    val canRunService: Boolean
        get() = licenseOk || serviceCalls < 3

}
