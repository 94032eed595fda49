package com.sellefen.mpt.ui.model

import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.ui.model.service.Api
import com.sellefen.mpt.ui.model.service.Services
import com.sellefen.mpt.ui.model.service.isEquivalent
import com.sellefen.mpt.ui.newMpt
import com.sellefen.parser.ParsingError
import com.sellefen.widget.App
import com.sellefen.widget.NotificationLevel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeSource

open class MuiApp : App, UriHandler {

    val config: MuiConfiguration

    private var reloading = false
    private val reloadMutex = Mutex()

    suspend fun reloadModules() {
        updateLicense()
        // The owner argument makes a nested reload from this instance fail with
        // IllegalStateException instead of deadlocking. Concurrent reloads wait their turn.
        reloadMutex.withLock(this) {
            reloading = true
            val mark = TimeSource.Monotonic.markNow()
            runWithCatch {
                val newMpt = newMpt(config)
                val newServices = Services(config, newMpt)
                // Keep the detailed views on the equivalent services of the reloaded modules
                val newDetailedServices = detailedServices.mapNotNull { old -> newServices.services.firstOrNull { isEquivalent(it, old) } }.toSet()
                val newApi = Api(newServices, this)

                // Assignments happen only after the module set, services and Api have all been
                // built. A failure while building leaves the previous set in place.
                services = newServices
                detailedServices = newDetailedServices
                api = newApi
                registerServicesErrors()
            }
            // Each step has its own catch, so one failing step doesn't skip the rest. The steps
            // use whichever services are current, including old ones after a failed reload.
            runWithCatch {
                servicesTabs = services.buildServicesTabs(this)
            }
            runWithCatch {
                menuBar = services.buildMenuBarFromContributors(this)
            }
            runWithCatch {
                services.runStartOperations(this, true)
            }
            val duration = mark.elapsedNow()
            reloading = false
            notification(NotificationLevel.Info, "Modules reloaded in ${duration.inWholeMilliseconds} ms")
        }
    }

    private fun registerServicesErrors() {
        services.mpt.errors.forEach { handleError(it) }
    }

    fun onWindowsFocusChange(focus: Boolean) {
        val listeners = services.onWindowsFocus
        if (listeners.isNotEmpty()) {
            val values = listOf(focus.getValue())
            if (values.isNotEmpty()) {
                launchAnonymous("Focus Event") {
                    listeners.forEach { it.invoke(values) }
                }
            }
        }
    }

    fun blockingExit() {
        // Blocks the calling thread until exit() finishes.
        runBlocking { exit() }
    }

}
