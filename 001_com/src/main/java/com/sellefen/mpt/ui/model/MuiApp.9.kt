package com.sellefen.mpt.ui.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.UriHandler
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.run.AnonymousRun
import com.sellefen.mpt.ui.model.run.MptRun
import com.sellefen.mpt.ui.model.run.OperationRun
import com.sellefen.mpt.ui.util.FileInfoCache
import com.sellefen.widget.App
import com.sellefen.widget.Checksum
import com.sellefen.widget.tab.MutableTabs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class MuiApp : App, UriHandler {
    private val westTabs: MutableTabs<MuiApp>
    private val centerTabs: MutableTabs<MuiApp>
    private val eastTabs: MutableTabs<MuiApp>
    private val fileInfoCache: FileInfoCache

    private val states: SnapshotStateMap<String, Value>

    fun launchAnonymous(
        label: String,
        onExecutionComplete: suspend (List<Value>, Value) -> Unit =
            { arguments, returnValue -> },
        block: suspend (MptExecutionContext) -> Value
    ) {
        launch(AnonymousRun(this, label, block = block), onExecutionComplete)
    }

    fun launchOperation(
        operation: OperationValue,
        onExecutionComplete: suspend (List<Value>, Value) -> Unit =
            { arguments, returnValue -> },
        argumentsBuilder: suspend (EvaluationContext) -> List<Value> = { emptyList() },
    ) {
        launch(OperationRun(this, operation, null, argumentsBuilder), onExecutionComplete)
    }

    fun launch(
        scope: CoroutineScope = newScope(),
        block: suspend CoroutineScope.() -> Unit,
    ) {
        scope.launch { block() }
    }

    suspend fun run(run: MptRun): Value {
        // Wait for any reload in progress to finish before starting a new run.
        ensureNotReloading()

        run.app.addRun(run)
        return services.run(run)
    }

    suspend fun runAnonymous(
        label: String,
        block: suspend (MptExecutionContext) -> Value
    ): Value = run(AnonymousRun(this, label, block = block))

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
        // Every term is added, so map and list iteration order never changes the result; swapped
        // entries give the same sum.
        var result = 7L
        // The services timestamp counts for every mode, even an empty set.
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
            // Only emptiness counts here, so a changed number of pending notifications alone
            // leaves the checksum unchanged.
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

    /** True while the app is reloading. */
    var reloading: Boolean by mutableStateOf(false)
        private set

    /** Held during a reload; runs wait for its release. */
    private val reloadMutex = Mutex()
    /**
     * Suspends until no reload holds the reload mutex.
     */
    suspend fun ensureNotReloading() {
        // The empty body releases the mutex at once, so runs never hold it and do not wait on each
        // other, only on a reload. Mutex is not reentrant, so calling this while the same
        // coroutine holds it for a reload suspends forever.
        reloadMutex.withLock { }
    }

}
