package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value

/**
 * Internal command provided by [Task] when it ended execution.
 */
class TaskEndedCommand(
    override val emitter: Task
): Command {
    /**
     * Nothing to process; it only signals that its emitting task finished.
     */
    override suspend fun process(context: ExecutionContext): Value {
        return NullValue
    }

    override val label: String
        get() = "Task ${emitter.label} ended"
}
