/*
 * Runs a lambda operation on already evaluated arguments while the context is marked as executing
 * a command.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.parser.ast.TreeNode

/**
 * Internal command used to execute a lambda [OperationValue].
 */
class RunOperationCommand(
    val source: TreeNode,
    override val emitter: CommandEmitter,
    val operation: OperationValue,
    val arguments: List<Value>,
): Command {
    override suspend fun process(context: ExecutionContext): Value {
        val state = context.executionState
        context.executionState = ExecutionState.Command
        try {
            return operation.runWithValues(context, source, arguments)
        } finally {
            // Restoring in finally keeps a thrown or cancelled operation from leaving the context
            // in the Command state.
            context.executionState = state
        }
    }

    override val label: String
        get() = "Run operation ${operation.shortenLabel()}"
}
