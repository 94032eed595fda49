/*
 * Runs a search operation from a SearchDescription over a list of paths and exposes its progress
 * as Compose state for the UI. prepare packs the scope, pattern, options and a per-match callback
 * into the argument list and clears earlier results. start then invokes the operation with those
 * arguments, and the callback appends each match and updates the duration as it arrives. Status
 * moves from Idle through Running to Success, Cancelled or Error, and start closes the context
 * before it returns.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.value.LambdaValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.pathValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.mpt.ui.model.MuiApp
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import mui.RunState
import mui.SearchDescription
import mui.SearchMatch
import mui.toSearchMatch
import okio.Path

class SearchRun(
    override val app: MuiApp,
    val service: SearchDescription,
    val pattern: String,
    val scope: List<Path>,
    override val parent: MptRun? = null,
    forcedScope: CoroutineScope? = parent?.context?.scope
): MptRun {
    override val mptTimestamp: Long = app.services.timestamp

    var options: Value by mutableStateOf(NullValue)

    override var arguments: List<Value> by mutableStateOf(emptyList())

    var results: List<SearchMatch> by mutableStateOf(emptyList())

    /**
     * With a parent, its execution context is shared; otherwise a new one is created on
     * forcedScope or a fresh app scope, receiving this run and its event consumer.
     */
    override val context = parent?.context ?: app.services.createExecutionContext(app, forcedScope ?: app.newScope(), this, eventConsumer())

    /**
     * For pattern "foo" this yields "Search for 'foo' " followed by the time label; a blank
     * pattern shows <empty>.
     */
    override val label: String get() = buildString {
        append("Search for '")
        if (pattern.isNotBlank()) {
            append(pattern)
        } else {
            append("<empty>")
        }
        append("' ")
        append(status.timeLabel)
    }

    /**
     * Describes the callback's signature: a single parameter named match of the SearchMatch type,
     * returning nothing.
     */
    val dataType = OperationResolvedType(listOf(TypeWithName(null, "match", SearchMatch.mptType(context.parser))), false, nothingResolvedType, false)

    // Each match reported by the search operation is appended to the results as it arrives
    val callback: OperationValue = LambdaValue(service.op.operation, dataType) { _, _, _, arguments ->
        results = results + arguments.values.iterator().next()!!.toSearchMatch()
        // Measured from the timeStamp set in start, so the duration tracks the time of the latest
        // match.
        status = status.copy(duration = Clock.System.now() - status.timeStamp)
        NullValue
    }

    override var job: Job? by mutableStateOf(null)

    override var status: RunStatus by mutableStateOf(RunStatus(RunState.Idle))

    override var result: Value by mutableStateOf(NullValue)

    override suspend fun prepare(): Boolean = try {
        // The operation receives these values in this order.
        arguments = buildList {
            add(scope.pathValue)
            add(pattern.value)
            add(options)
            add(callback)
        }

        results = emptyList()
        true
    } catch (e: CancellationException) {
        status = status.copy(status = RunState.Cancelled)
        throw e
    } catch (e: Exception) {
        // Ordinary failures are recorded and reported as false, while cancellation is rethrown so
        // it propagates.
        status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
        false
    } finally {
        // Runs on every path, but its return value is ignored.
        super.prepare()
    }

    override suspend fun start(): Value {
        status = status.copy(status = RunState.Running, timeStamp = Clock.System.now(), log = emptyList())

        val mark = TimeSource.Monotonic.markNow()

        try {
            val returnValue = service.op.runWithValues(context, context.stack.currentNode, arguments)
            // A NullValue return keeps any earlier result.
            if (returnValue != NullValue) result = returnValue
            status = status.copy(status = RunState.Success)
        } catch (e: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw e
        } catch (e: Throwable) {
            // A cancellation wrapped in another exception still counts as Cancelled.
            if (e.cause is CancellationException) {
                status = status.copy(status = RunState.Cancelled)
            } else {
                status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
            }
        } finally {
            context.close()
        }

        // Replaces the callback's wall-clock duration with a monotonic measurement; this line is
        // skipped when cancellation is rethrown.
        status = status.copy(duration = mark.elapsedNow())
        return result
    }

    override suspend fun dispose() {
        super.dispose()
    }
}
