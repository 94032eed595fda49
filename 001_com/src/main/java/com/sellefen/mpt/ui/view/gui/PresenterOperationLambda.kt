/*
 * Runs a presenter operation against the holder's value and stores the returned state back into
 * the holder, returning NullValue to the caller.
 */
package com.sellefen.mpt.ui.view.gui

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.MptExecutionContext
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.ui.plugin.ValueHolder

internal class PresenterOperationLambda(
    private val holder: ValueHolder,
    private val op: OperationValue,
    private val args: List<Value>,
) : suspend (MptExecutionContext) -> Value {

    override suspend operator fun invoke(execution: MptExecutionContext): Value {
        // Copied so the operation works on its own state, not on the held value.
        val copiedState = holder.value.deepCopy()
        val context: EvaluationContext = execution

        val newState = op.runWithValues(context, execution.stack.currentNode, listOf(copiedState) + args)

        // An equal result leaves the holder untouched.
        if (!holder.value.isEqualTo(newState)) {
            holder.value = newState
        }

        return NullValue
    }
}
