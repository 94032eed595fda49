/*
 * Runs an interactive service: start() evaluates the service operation, passes its result to the
 * init operation, and then polls the run's context until the run stops. The init call returns a
 * handle, and every interaction action and the stop action receive it as their only argument.
 * Interactions are posted as commands to the same context, so they execute inside start()'s
 * polling loop. Each interaction disables the interaction states first, and an update is requested
 * once its command comes back through onCommand. originalResult keeps the first result, so a
 * resetting interaction can restore result and clear the collected data.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.sellefen.mpt.exe.MainThread
import com.sellefen.mpt.exe.RunOperationCommand
import com.sellefen.mpt.exe.value.LambdaValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.defaultTmpPathForServiceRun

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import mui.InteractiveServiceDescription
import mui.RunState
import mui.ServiceInteraction
import mui.ServiceSource

import okio.Path

class InteractiveServiceRun(
    app: MuiApp,
    service: InteractiveServiceDescription,
    forcedSource: ServiceSource? = null,
    presentRun: Boolean = service.presentation.presentRun,
    parent: MptRun? = null,
    forcedScope: CoroutineScope? = parent?.context?.scope,
    runTmpPath: Path = defaultTmpPathForServiceRun(app, service, parent),
) : ServiceRun(
    app,
    service,
    forcedSource,
    presentRun,
    parent,
    forcedScope,
    runTmpPath
) {
    val interactive: InteractiveServiceDescription = service

    val allInteractions: List<ServiceInteraction> = interactive.interactions + interactive.stop

    override suspend fun start(): Value? {
        // A run that cannot start returns its current result unchanged and leaves status
        // untouched.
        if (!canBeRun) return result
        status = status.copy(
            status = RunState.Running,
            timeStamp = Clock.System.now(),
            log = emptyList()
        )
        // A monotonic mark is used, so the recorded duration is not affected by wall-clock
        // changes.
        val runTime = TimeSource.Monotonic.markNow()
        try {
            originalResult = service.op.runWithValues(context, context.stack.currentNode, arguments)
            // A NullValue result leaves result as it was. Otherwise result gets a deep copy, so
            // later changes never reach originalResult, which resets copy from.
            if (originalResult != NullValue) {
                result = originalResult.deepCopy()
            }
            // Init receives source, result and the data collector, in that order. What it returns
            // becomes the handle passed to each interaction and to stop.
            handle = interactive.init.runWithValues(context, context.stack.currentNode, buildList {
                add(source.toMpt(context.parser))
                add(result)
                add(data)
            })
            // Each 100 ms pass drains the queued commands and queues a fresh interaction update.
            while (running) {
                context.consumeCommands()
                updateInteractions()
                delay(100.milliseconds)
            }
            // Commands posted before the run stopped (the stop interaction) still run on this context.
            context.consumeCommands()
            // zip pairs each extra with an input and drops any surplus on the longer side.
            applyExtraInputs(service.extra.zip(extraInputs))
        } catch (ex: CancellationException) {
            this.status = this.status.copy(status = RunState.Cancelled)
            throw ex
        } catch (ex: Throwable) {
            // A cancellation wrapped as the cause of another exception still counts as Cancelled,
            // not Error.
            this.status = if (ex.cause is CancellationException) {
                this.status.copy(status = RunState.Cancelled)
            } else {
                this.status.copy(status = RunState.Error, exceptions = this.status.exceptions + ex)
            }
        } finally {
            context.close()
        }
        // This line is not reached when a CancellationException is rethrown, so a cancelled run
        // records no duration.
        this.status = this.status.copy(duration = runTime.elapsedNow())
        return result
    }

    var originalResult: Value by mutableStateOf<Value>(NullValue)
        private set

    var handle: Value by mutableStateOf<Value>(NullValue)

    val dataType: OperationResolvedType =
        OperationResolvedType(interactive.init.type.parameters, false, nothingResolvedType)

    var dataList: SnapshotStateList<Value> = mutableStateListOf()
        private set

    // Collects each value the init operation hands to it.
    val data: OperationValue = LambdaValue(service.init.operation, dataType) { _, _, _, arguments ->
        dataList.add(arguments.values.iterator().next() ?: NullValue)
        NullValue
    }

    fun disableInteractions() {
        // Only keys that are ServiceInteraction are disabled; other action states keep their
        // enable flag.
        for ((interaction, state) in actionStates) {
            if (interaction !is ServiceInteraction) continue
            actionStates[interaction] = state.copy(enable = false)
        }
    }

    override suspend fun stop() {
        if (running) {
            try {
                // Stop runs only while the run is running. Failures go to app.handleError, and
                // super.stop() is still called afterwards.
                interactive.stop.action.runWithValues(context, context.stack.currentNode, listOf(handle))
                status = status.copy(status = RunState.Success)
                delay(250.milliseconds)
            } catch (ex: Throwable) {
                app.handleError(ex)
            }
        }
        super.stop()
    }

    suspend fun updateInteractions() {
        context.postCommand(UpdateInteractionsCommand(this))
    }

    suspend fun interaction(interaction: ServiceInteraction) {
        if (!running) return
        disableInteractions()
        val evaluateEvent = RunOperationCommand(context.stack.currentNode, MainThread, interaction.action, arguments = listOf(handle))
        context.postCommand(evaluateEvent)
        // The listener posts an interaction update when the event equal to this command arrives,
        // and returns false only for that event.
        context.onCommand { event, _ ->
            if (event == evaluateEvent) updateInteractions()
            event != evaluateEvent
        }
        // Reset copies originalResult again, so repeated resets always start from the same value.
        if (interaction.reset) {
            result = originalResult.deepCopy()
            dataList.clear()
        }
        if (interaction == interactive.stop) {
            status = status.copy(status = RunState.Success)
        }
    }
}
