/*
 * Implements the hosted wait operations. Each one marks the execution context Suspended, arranges
 * for a later command that ends the wait, then blocks in consumeCommands. mptWait schedules its
 * own resume after a fixed delay. mptWaitFor and mptWaitEventFrom share waitWithTimeout, which
 * resumes the main thread when a matching command arrives. If the optional timeout elapses first,
 * it posts the timeout operation instead.
 */
package com.sellefen.mpt.exe.hosted

import com.sellefen.mpt.exe.Command
import com.sellefen.mpt.exe.CommandEmitter
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExecutionState
import com.sellefen.mpt.exe.MainThread
import com.sellefen.mpt.exe.ResumeCommand
import com.sellefen.mpt.exe.RunOperationCommand
import com.sellefen.mpt.exe.TaskEndedCommand
import com.sellefen.mpt.exe.emitterFromId
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.parser.ast.TreeNode
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun ExecutionContext.mptWait(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    // The duration is in milliseconds, so 1500 gives a 1.5 second delay.
    val duration = arguments.asInt("duration")
    if (executionState == ExecutionState.Command) {
        executionFail("Wait isn't allowed in Commands", source)
    }

    // Suspended is set before the delay task starts, so the state already reflects the wait when
    // consumeCommands runs.
    executionState = ExecutionState.Suspended

    startTask(source) { task ->
        delay(duration.toDuration(DurationUnit.MILLISECONDS))
        // After the delay, the task posts a ResumeCommand naming itself rather than the main
        // thread.
        postCommand(ResumeCommand(task))
    }

    consumeCommands()
    return NullValue
}

private suspend fun ExecutionContext.waitWithTimeout(
    source: TreeNode,
    emitter: CommandEmitter,
    timeout: Long?,
    runOnTimeout: OperationValue,
    allowInteractions: Boolean,
    resumePredicate: (command: Command) -> Boolean
) {
    if (executionState == ExecutionState.Command) {
        executionFail("Wait isn't allowed in Commands", source)
    }

    executionState = ExecutionState.Suspended
    // allowInteraction stays set for the whole wait and is cleared only in the handler, when a
    // resume is accepted.
    allowInteraction = allowInteractions

    // Whichever of resume or timeout locks its mutex first wins; the other is skipped
    val resumed = Mutex()
    val timeIsOut = Mutex()
    if (timeout != null) {
        startTask(source) {
            delay(timeout.toDuration(DurationUnit.MILLISECONDS))
            // If the resume side already locked its mutex, the timeout does nothing.
            if (resumed.isLocked) return@startTask
            timeIsOut.lock()
            // The timeout runs runOnTimeout with no arguments, attributed to the waited-on
            // emitter.
            postCommand(RunOperationCommand(source, emitter, runOnTimeout, emptyList()))
        }
    }

    // The handler returns false only for a command the predicate matches, and true for every other
    // command.
    onCommand { command, _ ->
        val resume = resumePredicate(command)
        // A matching command that arrives after the timeout fired does not resume the main thread.
        if (resume && timeIsOut.isLocked.not()) {
            resumed.lock()
            postCommand(ResumeCommand(MainThread))
            allowInteraction = false
        }
        !resume
    }

    consumeCommands()
}

suspend fun ExecutionContext.mptWaitFor(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val id = arguments.asInt("task")
    // An unknown task id returns NullValue at once, without waiting.
    val emitter = getTask(id) ?: kotlin.run { return NullValue }

    // A missing or non-integer timeout gives null, so no timeout task is started.
    val timeout = arguments["timeout"]?.asIntOrNull?.toLong()
    val runOnTimeout = arguments.asOperation("runOnTimeout")
    val allowInteractions = arguments.asBoolean("allowInteractions")

    waitWithTimeout(source, emitter, timeout, runOnTimeout, allowInteractions) {
        // Only that task's TaskEndedCommand matches; other commands from the same emitter do not.
        return@waitWithTimeout it.emitter.id == id && it is TaskEndedCommand
    }
    return NullValue
}

suspend fun ExecutionContext.mptWaitEventFrom(
    source: TreeNode,
    operation: OperationDeclaration,
    arguments: Map<String, Value>
): Value {
    val id = arguments.asInt("source")
    // Unlike mptWaitFor, an unknown id fails execution instead of returning.
    val emitter = emitterFromId(id) ?: executionFail("Can't find emitter from id $id")

    val timeout = arguments["timeout"]?.asIntOrNull?.toLong()
    val runOnTimeout = arguments.asOperation("runOnTimeout")
    val allowInteractions = arguments.asBoolean("allowInteractions")

    waitWithTimeout(source, emitter, timeout, runOnTimeout, allowInteractions) {
        // Any command from this emitter ends the wait.
        return@waitWithTimeout it.emitter.id == id
    }
    return NullValue
}
