/*
 * Runs one operation value and keeps its lifecycle in Compose-observable state, so UI reading
 * these properties recomposes as the run progresses. prepare() is meant to run before start(): it
 * evaluates argumentsBuilder against the context and stores the result in arguments, which start()
 * then passes to the operation. Each phase records Cancelled or Error in status and copies any
 * failure into the parent's status.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.NotificationLevel
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import mui.RunState

class OperationRun(
    override val app: MuiApp,
    val operation: OperationValue,
    override val parent: MptRun? = null,
    val argumentsBuilder: (suspend EvaluationContext.() -> List<Value>) = { emptyList() }
) : MptRun {

    // Read once at construction, so it stays fixed for this run's lifetime.
    override val mptTimestamp: Long = app.services.timestamp

    override var job: Job? by mutableStateOf(null)

    override val notificationLevel: NotificationLevel = NotificationLevel.Log

    // A nested run shares its parent's execution context
    override val context = parent?.context
        ?: app.services.createExecutionContext(
            app,
            logger = this,
            eventConsumer = eventConsumer(),
        )

    override var arguments: List<Value> by mutableStateOf(emptyList())

    override val label: String
        get() = "Operation ${operation.shortenLabel()}"

    override var status: RunStatus by mutableStateOf(
        RunStatus(
            status = RunState.Idle
        )
    )

    override var result: Value? by mutableStateOf(null)

    override suspend fun prepare(): Boolean {
        super.prepare()
        try {
            // The builder runs with the execution context as its receiver, so argument expressions
            // evaluate in the same context the operation will use.
            arguments = argumentsBuilder(context)
            return true
        } catch (ce: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            // Rethrown so coroutine cancellation keeps propagating instead of being reported as a
            // failed preparation.
            throw ce
        } catch (e: Exception) {
            status = status.copy(
                status = RunState.Error,
                exceptions = status.exceptions + e
            )
            if (parent != null) {
                parent.status = parent.status.addException(e)
            }
            // A false return, rather than a throw, tells the caller to skip start() after the
            // error is already recorded.
            return false
        }
    }

    override suspend fun start(): Value {
        // Clearing log and stamping the wall-clock start time here means each start() reports only
        // its own output.
        status = status.copy(
            status = RunState.Running,
            timeStamp = Clock.System.now(),
            log = emptyList()
        )
        try {
            try {
                // A monotonic mark keeps duration correct even if the system clock changes
                // mid-run.
                val timeSource = TimeSource.Monotonic.markNow()
                result = operation.runWithValues(
                    context,
                    context.stack.currentNode,
                    arguments
                )
                status = status.copy(
                    status = RunState.Success,
                    duration = timeSource.elapsedNow()
                )
            } catch (ce: CancellationException) {
                status = status.copy(
                    status = RunState.Cancelled
                )
                throw ce
            } catch (e: Throwable) {
                status = status.copy(
                    status = RunState.Error,
                    exceptions = status.exceptions + e
                )
                if (parent != null) {
                    parent.status = parent.status.addException(e)
                }
            }
        } finally {
            // Runs on success, error and cancellation alike.
            context.close()
        }
        // On error, result is not reassigned, so a first failed run returns NullValue.
        return result ?: NullValue
    }
}
