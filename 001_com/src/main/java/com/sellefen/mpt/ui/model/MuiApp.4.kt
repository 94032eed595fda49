package com.sellefen.mpt.ui.model

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.exe.hosted.newTmpFileName
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.service.Api
import com.sellefen.mpt.ui.model.service.PreparedStateProperty
import com.sellefen.mpt.ui.project.getExtension
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.mpt.ui.util.expandAppVariables
import com.sellefen.mpt.ui.util.getActualKey
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.utilities.writeText
import com.sellefen.widget.App
import com.sellefen.widget.Notification
import com.sellefen.widget.NotificationLevel
import kotlin.reflect.full.callSuspend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mui.Project
import mui.ServiceSource
import mui.ShortcutDescription
import okio.Path
import okio.Path.Companion.toPath

// The application model: notifications, runs, keyboard shortcuts,
// service sources and resource sets.
open class MuiApp(
    private val scope: CoroutineScope,
    private val config: MuiConfiguration,
    private val fileInfoCache: FileInfoCache,
) : App, UriHandler {
    fun clearNotifications() = launch {
        notificationsMutex.withLock {
            notificationsState.value = emptyList()
            lastSeenNotification = null
            notificationsSeen = true
        }
    }

    fun handleError(e: ParsingError) {
        val notificationLevel =
            when (e.severity) {
                Severity.Severe -> NotificationLevel.Error
                Severity.Warning -> NotificationLevel.Warning
                Severity.Information -> NotificationLevel.Info
                // Hints are reported at the same level as information.
                Severity.Hint -> NotificationLevel.Info
            }

        notification(notificationLevel, e.message, e)
    }

    fun unseenNotifications(): List<Notification> =
        if (lastSeenNotification == null)
            notifications
        else
            notifications.subList(notifications.indexOf(lastSeenNotification) + 1, notifications.size)

    val resourceSets: Map<String, Path>
        get() = buildMap {
            putAll(services.resourceSetsMap)
            // Environment resources are added after the service sets, so they override any service
            // set with the same key. expandAppVariables is given the map as built so far.
            settings.environment.resources.forEach { put(it.key, expandAppVariables(it.value, this)) }
        }

    fun concatenatedFileFromSource(source: ServiceSource, write: Boolean = true): Path {
        // A single model file without environment is used as is; otherwise all files
        // are concatenated into a temporary file.
        val concatenatedFile = serviceSourceCache.getOrPut(source) {
            if (source.model.size == 1 && source.environment.isEmpty()) source.model.first()
            else newTmpFileName("concatenated_model_", source.getExtension())
                .toPath()
                .let { config.actualTmpDirectory.resolve(it) }
                .also { it.toFile().deleteOnExit() }
        }

        // With a single model file and no environment, the cached path is that model file itself,
        // so nothing is written over it.
        if (write && source.model.firstOrNull() != concatenatedFile) {
            // Model files come first, then environment files, joined with a newline. For example,
            // model [a, b] and environment [e] give "a\nb\ne".
            val files = source.model + source.environment
            files.forEach { fileInfoCache.registerPathToWatch(it) }
            val text = files.joinToString("\n") { it.toFile().readText() }
            concatenatedFile.writeText(text)
        }

        return concatenatedFile
    }

    /**
     * On macOS the Meta key takes the role of Ctrl.
     */
    fun KeyEvent.isNativeControl(): Boolean =
        if (isMacOS) isMetaPressed else isCtrlPressed

    val isMacOS: Boolean = System.getProperty("os.name")?.startsWith("Mac", ignoreCase = true) == true

    fun ShortcutDescription.isActivated(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyUp &&
            event.key.nativeKeyCode == getActualKey() &&
            event.isNativeControl() == control &&
            event.isShiftPressed == shift &&
            event.isAltPressed == alt

    fun globalKeyboardShortcut(event: KeyEvent): Boolean {
        val opEntry = services.operationShortcuts.find { it.first.isActivated(event) }
        val serviceEntry = services.serviceShortcuts.find { it.first.isActivated(event) }

        when {
            // An operation shortcut takes precedence when a service shortcut matches the same
            // event.
            opEntry != null -> {
                val hosted = api.hosted[opEntry.second.qualifiedName]
                if (hosted == null) {
                    launchOperation(opEntry.second)
                } else {
                    launchAnonymous("Operation ${opEntry.second.operation}") {
                        hosted.callSuspend(this@MuiApp, opEntry.second)
                    }
                }
            }

            serviceEntry != null ->
                launchService(serviceEntry.second)
        }

        // True means the event matched a shortcut and was handled here.
        return opEntry != null || serviceEntry != null
    }

    private val serviceSourceCache: SnapshotStateMap<ServiceSource, Path> = mutableStateMapOf()

    val states: SnapshotStateMap<String, Value> = mutableStateMapOf()

    private val apiState = mutableStateOf(loadApi())

    var api: Api
        get() = apiState.value
        set(value) { apiState.value = value }

    val projectChanged: Boolean
        get() = api.project.hasChanged

    /**
     * This must stay after apiState, because property initializers run in order and api reads
     * apiState.
     */
    private val projectDelegate = PreparedStateProperty(api.root.project, scope)

    val project: Project by projectDelegate

    private val runMutex = Mutex()

    private val runsState = mutableStateOf(emptyList<MptRun>())

    suspend fun getRuns(): List<MptRun> = runMutex.withLock { runsState.value.toList() }

    suspend fun addRun(run: MptRun) {
        // The list is replaced rather than changed in place, so state observers see a new value.
        runMutex.withLock { runsState.value = runsState.value + run }
    }

    suspend fun removeRun(run: MptRun) {
        removeRuns(listOf(run))
    }

}
