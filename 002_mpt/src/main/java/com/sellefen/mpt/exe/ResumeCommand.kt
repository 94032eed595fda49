package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value

/**
 * Internal command to set the resumed execution state of the executing context.
 */
class ResumeCommand(
    override val emitter: CommandEmitter,
): Command {
    /**
     * Only switches the state back to Running; the returned NullValue carries no result.
     */
    override suspend fun process(context: ExecutionContext): Value {
        context.executionState = ExecutionState.Running
        return NullValue
    }

    override val label: String
        get() = "Resume command"
}
