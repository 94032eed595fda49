/*
 * A command that fails the run when it is processed. It converts its stored exception into an
 * execution exception tied to its source node and throws it.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.parser.ast.TreeNode

class FailCommand(
    val source: TreeNode,
    override val emitter: CommandEmitter,
    val exception: Throwable
) : Command {
    override val label get() = "Fail with '$exception'"
    override suspend fun process(context: ExecutionContext): Value {
        context as EvaluationContext
        throw context.toExecutionException(source, exception)
    }
}
