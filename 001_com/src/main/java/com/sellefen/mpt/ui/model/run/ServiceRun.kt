package com.sellefen.mpt.ui.model.run

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellefen.mpt.exe.hosted.newUuid
import com.sellefen.mpt.exe.safeFileName
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.ui.model.MuiApp
import com.sellefen.mpt.ui.model.defaultTmpPathForServiceRun
import com.sellefen.mpt.ui.model.extra
import com.sellefen.mpt.ui.model.service.emptyServiceSource
import com.sellefen.mpt.ui.project.source
import com.sellefen.utilities.FS
import com.sellefen.utilities.exists
import com.sellefen.utilities.readText
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import mui.ActionDescription
import mui.ContentElement
import mui.ExtraInput
import mui.FileSource
import mui.NoSource
import mui.ProjectSource
import mui.RunState
import mui.ServiceDescription
import mui.ServiceResult
import mui.ServiceSource
import mui.addElementToCurrentProject
import okio.Path

/**
 * A run of a service: its source is taken from the project, a picked file or none (or forced by the
 * caller), the service operation gets the source then the paths of its extra inputs, and the
 * result stays with the run for presenters, follow-ups and actions.
 */
open class ServiceRun(
    override val app: MuiApp,
    val service: ServiceDescription,
    val forcedSource: ServiceSource? = null,
    val presentRun: Boolean = service.presentation.presentRun,
    override val parent: MptRun? = null,
    forcedScope: CoroutineScope? = parent?.context?.scope,
    val runTmpPath: Path = defaultTmpPathForServiceRun(app, service, parent),
) : MptRun {

    val uuid: UUID = newUuid()

    override val mptTimestamp: Long = app.services.timestamp

    // A nested run shares its parent's execution context
    override val context = parent?.context
        ?: app.services.createExecutionContext(app, forcedScope ?: app.newScope(), this, eventConsumer())

    override var job: Job? by mutableStateOf(null)

    override var status: RunStatus by mutableStateOf(RunStatus(RunState.Idle))

    override var arguments: List<Value> by mutableStateOf(emptyList())

    override var result: Value by mutableStateOf(NullValue)

    /** Presenter options chosen for the result. */
    var options: Value by mutableStateOf(NullValue)

    var source: ServiceSource by mutableStateOf(forcedSource ?: emptyServiceSource)
        private set

    /** Checksums of the source files when the run was prepared. */
    var sourceChecksums: Map<Path, Long> by mutableStateOf(emptyMap())
        private set

    /** True once a source file differs from what the run used. */
    val sourceChanged: Boolean
        get() = sourceChecksums.any { (path, checksum) -> app.fileInfoCache.lastComputedChecksum(path) != checksum }

    val startTime: Instant get() = status.timeStamp

    /** The files the service writes for its extra inputs, in the order of [ServiceDescription.extra]. */
    val extraInputs: List<Path> = service.extra.mapIndexed { index, input ->
        runTmpPath.resolve("extra_${index + 1}${input.extension}")
    }

    val actionStates = mutableStateMapOf<ActionDescription, ActionState>()

    val actionRuns = mutableMapOf<ActionDescription, OperationRun>()

    /** Detailed views are kept per service, so they survive a reload of the modules. */
    var detailed: Boolean
        get() = service in app.detailedServices
        set(value) {
            app.detailedServices = if (value) app.detailedServices + service else app.detailedServices - service
        }

    val showLogs: Boolean get() = status.log.isNotEmpty()

    val title: String get() = "${service.presentation.label} (${source.name})"

    override val label: String get() = "Service '${service.presentation.label}' on ${source.name}"

    /** A run can be started when it is not running. */
    val canBeRun: Boolean get() = status.status in allowRunState

    val model: ServiceResult
        get() = ServiceResult(uuid.toString(), title, service, source, status.status, result, options, extraInputs)

    override suspend fun prepare(): Boolean = prepare(true)

    /**
     * Computes the source and the arguments; [notify] posts the run's notification (and presents the
     * run when asked) first.
     * Returns false when the source can't be obtained (no file picked) or the preparation fails.
     */
    suspend fun prepare(notify: Boolean): Boolean {
        if (notify) super.prepare()
        // A presented run gets its tab from the start, so its progress and errors show there.
        if (notify && presentRun) app.presentRun(this, null)
        try {
            source = forcedSource ?: when (val serviceSource = service.source) {
                is ProjectSource -> app.project.source(serviceSource.extensions, app)
                is FileSource -> app.singleFilePicker(service.presentation.label, serviceSource.extensions)
                    ?.source(serviceSource.extensions) ?: return false
                is NoSource -> emptyServiceSource
            }
            sourceChecksums = (source.model + source.environment).associateWith { app.fileInfoCache.registerPathToWatch(it) }
            if (!runTmpPath.exists) FS.createDirectories(runTmpPath)
            arguments = buildList {
                add(source.toMpt(context.parser))
                addAll(extraInputs.map { it.value })
            }
            status = status.copy(status = RunState.Ready)
            return true
        } catch (ce: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw ce
        } catch (e: Exception) {
            status = status.copy(status = RunState.Error, exceptions = status.exceptions + e)
            return false
        }
    }

    override suspend fun start(): Value? {
        // A run that cannot start returns the existing result and leaves the status unchanged.
        if (!canBeRun) return result
        status = status.copy(status = RunState.Running, timeStamp = Clock.System.now(), log = emptyList())
        val runTime = TimeSource.Monotonic.markNow()
        try {
            result = service.op.runWithValues(context, context.stack.currentNode, arguments)
            status = status.copy(status = RunState.Success, duration = runTime.elapsedNow())
            applyExtraInputs(service.extra.zip(extraInputs).filter { it.second.exists })
        } catch (ce: CancellationException) {
            status = status.copy(status = RunState.Cancelled)
            throw ce
        } catch (e: Throwable) {
            // A failure whose cause is a cancellation counts as Cancelled, not Error.
            status = if (e.cause is CancellationException) status.copy(status = RunState.Cancelled)
            else status.copy(status = RunState.Error, exceptions = status.exceptions + e)
        } finally {
            // A nested run's context is its parent's, which stays open for the parent.
            if (parent == null) context.close()
        }
        actionStates.clear()
        return result
    }

    /** Adds each extra input's file to the project and opens it in an editor, as its flags say. */
    protected suspend fun applyExtraInputs(inputs: List<Pair<ExtraInput, Path>>) {
        for ((input, path) in inputs) {
            if (!input.addToProject && !input.openEditor) continue
            val fileName = "${service.presentation.label}_${source.name.safeFileName()}${input.extension}"
            val element = ContentElement(name = fileName, content = path.readText())
            if (input.addToProject) {
                addElementToCurrentProject(context, element, app.project)
            }
            if (input.openEditor) {
                app.openEditor(path, null, null)
            }
        }
    }

    /** Runs the service again on its source as it is now. */
    suspend fun refresh() {
        if (prepare(false)) start()
    }

    fun setActionState(action: ActionDescription, state: ActionState) {
        actionStates[action] = state
    }

    /** The state of [action] on this run's result, computed once per result. */
    suspend fun getActionState(action: ActionDescription): ActionState =
        actionStates[action] ?: computeActionState(action).also { setActionState(action, it) }

    /** Recomputes the states of the follow-ups. */
    suspend fun updateActionStates() {
        service.followUps.forEach { setActionState(it, computeActionState(it)) }
    }

    private suspend fun computeActionState(action: ActionDescription): ActionState {
        // Conditions get the result as their only argument; a missing condition counts as true.
        val conditionContext = app.services.createExecutionContext(app)
        try {
            val params = listOf(result)
            val enable = action.enable?.runWithValues(conditionContext, conditionContext.stack.currentNode, params)?.asBoolean ?: true
            val visible = action.visible?.runWithValues(conditionContext, conditionContext.stack.currentNode, params)?.asBoolean ?: true
            val extra = action.extra.mapIndexed { index, input ->
                runTmpPath.resolve("${action.presentation.label.safeFileName()}_${index + 1}${input.extension}")
            }
            return ActionState(visible, enable, extra)
        } finally {
            conditionContext.close()
        }
    }
}
