/*
 * Wraps a suspend block as a run. start marks it Running, times the block as it runs against the
 * execution context, stores the result and sets a Success, Cancelled or Error status, then closes
 * the context. Job, status and result are Compose state, so UI that reads them recomposes when
 * they change. A child run uses its parent's context, so its final close also closes that shared
 * context.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.widget.NotificationLevel
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import mui.RunState

class AnonymousRun(
    override val app: MuiApp,
    override val label: String,
    override val parent: MptRun? = null,
    val block: suspend MptExecutionContext.() -> Value,
) : MptRun {

    override val notificationLevel = NotificationLevel.Log

    override val mptTimestamp = app.services.timestamp

    // A child run shares its parent's context; a top-level run gets its own
    override val context: MptExecutionContext = parent?.context
        ?: app.services.createExecutionContext(app, logger = this, eventConsumer = eventConsumer())

    override var job: Job? by mutableStateOf(null)

    override val arguments: List<Value> = emptyList()

    override var status: RunStatus by mutableStateOf(RunStatus(RunState.Idle))

    private var resultState: Value? by mutableStateOf(null)

    override val result: Value? get() = resultState

    fun setResult(value: Value?) {
        resultState = value
    }

    override suspend fun start(): Value {
        // The log is reset to empty on each start, but earlier exceptions are kept by copy.
        status = status.copy(
            status = RunState.Running,
            timeStamp = Clock.System.now(),
            log = emptyList(),
        )

        val mark = TimeSource.Monotonic.markNow()
        try {
            val value = block(context)
            setResult(value)
            val duration = mark.elapsedNow()
            status = status.copy(status = RunState.Success, duration = duration)
        } catch (ignore: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw ignore
        } catch (exception: Throwable) {
            status = status.copy(
                status = RunState.Error,
                exceptions = status.exceptions + exception
            )
        } finally {
            this.context.close()
        }
        // A null result, such as after an error on a first run, comes back as NullValue.
        return result ?: NullValue
    }
}
