/*
 * Recomputes the visible and enabled flags of an interactive service run's interactions and stores
 * each pair through setActionState. Each interaction's optional enable and visible conditions are
 * evaluated with the run's handle as their only parameter, at the stack's current node. The work
 * is emitted on MainThread, and the execution state is switched to Command only for the loop.
 */
package com.sellefen.mpt.ui.model.run

import com.sellefen.mpt.exe.Command
import com.sellefen.mpt.exe.CommandEmitter
import com.sellefen.mpt.exe.ExecutionContext
import com.sellefen.mpt.exe.ExecutionState
import com.sellefen.mpt.exe.MainThread
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean

class UpdateInteractionsCommand(val run: InteractiveServiceRun) : Command {

    override val emitter: CommandEmitter = MainThread
    override val label: String = "Update interaction"

    override suspend fun process(context: ExecutionContext): Value {
        val currentState = context.executionState
        context.executionState = ExecutionState.Command
        try {
            for (it in run.allInteractions) {
                // A run that has stopped makes the rest of the loop skip every interaction, so
                // none of them gets a new state.
                if (!run.running) {
                    continue
                }

                val params = listOf(run.handle)
                // A missing condition or a null result counts as true
                val enabled = it.enable?.runWithValues(context, context.stack.currentNode, params)?.asBoolean ?: true
                val visible = it.visible?.runWithValues(context, context.stack.currentNode, params)?.asBoolean ?: true

                run.setActionState(it, ActionState(visible, enabled))
            }
        } finally {
            // Running this in finally puts back the caller's execution state even when a condition
            // throws.
            context.executionState = currentState
        }
        return NullValue
    }

}
