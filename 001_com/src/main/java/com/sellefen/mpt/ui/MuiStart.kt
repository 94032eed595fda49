/*
 * Starts the application as a command-line command that either opens a Compose desktop window or
 * runs in batch mode, chosen in run() by the --ui/--no-ui flag. Construction makes sure the temp
 * directory exists and registers the version option. In UI mode the app loads on a background
 * dispatcher and reports through shared state holders. The window redraws from those holders: an
 * error view, the main view with its menu bar and dialog windows, or a loading view. Batch mode
 * blocks the calling thread until runBatchBody returns.
 */
package com.sellefen.mpt.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.MuiConfiguration
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.mpt.ui.view.ErrorView
import com.sellefen.mpt.ui.view.LoadingView
import com.sellefen.mpt.ui.view.MainView
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.widget.Notification
import com.sellefen.widget.tool.initialize
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.options.versionOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.jetbrains.compose.resources.decodeToImageBitmap
import kotlin.system.exitProcess

class MuiStart(val mui: MuiConfiguration) :
    CliktCommand(name = mui.app.shortName) {

    init {
        // Runs at construction, before any option is parsed, so the directory exists in both UI
        // and batch mode.
        if (!mui.actualTmpDirectory.exists) {
            FS.createDirectories(mui.actualTmpDirectory)
        }
        versionOption(mui.app.version, names = setOf("-v", "--version"))
    }

    /**
     * The default is true, so a run with no flags opens the window and only --no-ui selects batch
     * mode.
     */
    val ui: Boolean by option("--ui", help = "Run ${mui.app.name} with UI").flag("--no-ui", default = true)

    /**
     * The validate step rejects a path that does not exist while options are parsed, so run() only
     * gets a path that existed at that time.
     */
    val script: Path? by option("--script", help = "Path to script file").convert { it.toPath() }.validate { require(it.exists) { "Script file $it does not exist" } }

    fun notificationHandler(notification: Notification) {
        // In UI mode notifications are dropped here; only batch mode prints their label to the
        // console.
        if (!ui) {
            echo(notification.label)
        }
    }

    override fun run() {
        if (ui) runUI()
        else runBatch()
    }

    /**
     * Returns null until the icon is decoded, and stays null if reading or decoding fails.
     * CancellationException is rethrown so the generic Exception catch does not swallow coroutine
     * cancellation.
     */
    @Composable
    fun LoadAppIcon() = remember { mutableStateOf<BitmapPainter?>(null) }.also { state ->
        LaunchedEffect(this) {
            try {
                state.value = BitmapPainter(FS.source(mui.actualIconPath()).buffer().use { it.readByteArray() }.decodeToImageBitmap())
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }.run { value }

    private fun runUI() {
        application {
            val stepState = remember { mutableStateOf<String?>(null) }
            val errorState = remember { mutableStateOf<Exception?>(null) }
            val servicesState = remember { mutableStateOf<Services?>(null) }
            val appState = remember { mutableStateOf<MuiApp?>(null) }
            LaunchedEffect(this) {
                // Loading runs off the UI thread, and loadApp fills the four state holders. Each
                // change recomposes the window content below.
                withContext(Dispatchers.Default) { loadApp(servicesState, stepState, appState, errorState) }
            }
            Window(
                onCloseRequest = {
                    appState.value?.blockingExit() ?: exitProcess(0)
                },
                title = mui.app.name,
                icon = LoadAppIcon(),
                onKeyEvent = KeyShortcutHandler(appState)
            ) {
                appState.value?.platformUriHandler = LocalUriHandler.current
                // An error takes precedence over the app. A loaded app shows its main view unless
                // it is reloading. With neither an error nor an app, the loading view shows.
                errorState.value?.let {
                    ErrorView(it, servicesState.value)
                } ?: appState.value?.let {
                    if (!it.reloading) {
                        val clipboardManager: Clipboard = LocalClipboard.current
                        it.clipboardManager = clipboardManager
                        // Keyed on the app, so a new app instance gets a new listener. The
                        // DisposableEffect removes that listener when the app or window changes or
                        // leaves composition.
                        val focusListener = remember(it) { AppFocusListener(it).also { window.addWindowFocusListener(it) } }
                        DisposableEffect(it, window) {
                            onDispose {
                                window.removeWindowFocusListener(focusListener)
                            }
                        }
                        MenuBar(it)
                        MainView(it)
                        script?.let { script ->
                            initialize("Run Script $script", it) {
                                runScript(it, script)
                            }
                        }
                        // Without tab dialogs, each open dialog gets its own window
                        if (!it.settings.developer.tabDialogs) {
                            it.dialogs.keys.forEach { dialog ->
                                fun close() {
                                    it.closeDialog(dialog)
                                }
                                Window(
                                    onCloseRequest = ::close,
                                    title = dialog.title(it)
                                ) {
                                    // Each dialog window keeps its own scroll position, starting
                                    // at the top.
                                    val verticalState = remember { ScrollState(0) }
                                    dialog.show(verticalState, it, ::close)
                                }
                            }
                        }
                    } else {
                        LoadingView(this@MuiStart, stepState.value)
                    }
                } ?: LoadingView(this@MuiStart, stepState.value)
            }
        }
    }

    private fun runBatch() {
        // runBlocking keeps run() from returning until the batch body has finished.
        runBlocking {
            runBatchBody()
        }
    }

}
