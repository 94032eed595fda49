/*
 * Drives one script unit through a two-phase run and exposes its progress as Compose state.
 * prepare registers the unit with the shared mpt service, refreshes references and types, and
 * keeps the parsed Script only when the parser reports no severe errors, building the arguments
 * from the execution context. start then runs that script and records status, duration and result.
 * prepare must run first; otherwise script stays null and start only posts a notification. After
 * start, the context is closed and the unit removed whether the run succeeds, fails or is
 * cancelled.
 */
package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptUnit
import com.sellefen.mpt.model.parser.Script
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.parser.Severity
import com.sellefen.widget.NotificationLevel
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import mui.RunState

/** A wrapper managing a script execution. */
class ScriptRun(
    override val app: MuiApp,
    val unit: MptUnit,
    val argumentsBuilder: (EvaluationContext) -> List<Value> = { emptyList() },
    override val parent: MptRun? = null
) : MptRun {

    override val mptTimestamp = app.services.timestamp

    // A child run shares its parent's context instead of creating one, and start closes whichever
    // context is held here.
    override val context = parent?.context ?: app.services.createExecutionContext(app, logger = this, eventConsumer = eventConsumer())

    override var job by mutableStateOf<Job?>(null)

    override val label: String
        get() = "Script '${unit.name}'"

    /** The run parse result. */
    var parsed by mutableStateOf<MptParsedUnit?>(null)

    var script by mutableStateOf<Script?>(null)

    override var arguments by mutableStateOf(emptyList<Value>())

    override var status by mutableStateOf(RunStatus(RunState.Idle))

    override var result by mutableStateOf<Value?>(null)

    // Returns true only when a Script model was parsed without severe errors. Cancellation marks
    // the run Cancelled and is rethrown, while other exceptions are appended to status.exceptions
    // and yield false.
    override suspend fun prepare(): Boolean {
        super.prepare()
        try {
            parsed = app.services.mpt.addUnit(unit)
            // References and types are refreshed after adding the unit so the parsed model can
            // resolve against the other registered units.
            app.services.mpt.refreshReferencesAndTypes()
        } catch (e: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw e
        } catch (e: Exception) {
            status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
            return false
        }
        try {
            // Obtain the parsed model
            val script = parsed?.model
            // Process the errors from the parser result
            val errors = parsed?.errors ?: emptyList()
            // Count severe errors, preventing the execution of the script in case there are compilation errors
            val severes = errors.count { it.severity == Severity.Severe }
            // Run if there are no severe errors and a script model is present
            return if (severes == 0 && script is Script) {
                this.script = script
                arguments = argumentsBuilder(context)
                true
            } else {
                // On rejection the unit is unregistered again; the parser errors themselves are
                // not copied into status.exceptions.
                false.also { status = status.copy(status = RunState.Error, timeStamp = Clock.System.now()); app.services.mpt.removeUnit(unit.path) }
            }
        } catch (e: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw e
        } catch (e: Exception) {
            status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
            return false
        }
    }

    override suspend fun start(): Value {
        // A monotonic mark keeps the measured duration unaffected by wall-clock adjustments.
        val durationMark = TimeSource.Monotonic.markNow()
        try {
            status = status.copy(
                status = RunState.Running,
                timeStamp = Clock.System.now(),
                log = emptyList()
            )
            // Run the script if it is present
            if (script == null) {
                app.notification(level = NotificationLevel.Log, label = "Nothing to run")
            } else {
                result = context.runScript(script!!)
            }
            // Mark as a successful run
            status = status.copy(status = RunState.Success)
        } catch (e: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            // Rethrowing skips the duration step below, so the context and unit are released here.
            app.services.mpt.removeUnit(unit.path)
            context.close()
            throw e
        } catch (t: Throwable) {
            // Catching Throwable lets execution fall through to the duration and cleanup steps, so
            // a failed run still releases its context.
            status = status.copy(status = RunState.Error, exceptions = status.exceptions + t)
        }
        val duration = durationMark.elapsedNow()
        status = status.copy(duration = duration)
        // Release the execution context.
        context.close()
        app.services.mpt.removeUnit(unit.path)
        // With no script or a failed run, result is null and callers receive NullValue instead.
        return result ?: NullValue
    }
}
