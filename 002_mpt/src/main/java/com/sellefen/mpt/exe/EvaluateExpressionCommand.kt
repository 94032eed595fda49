/*
 * Command that evaluates an expression, offered only when the context allows interaction.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.parser.Expression

class EvaluateExpressionCommand(override val emitter: CommandEmitter, val expression: Expression) : Command {

    override val label: String get() = "Evaluate '${expression.shortenText()}'"

    override suspend fun available(context: ExecutionContext): Boolean = context.allowInteraction

    override suspend fun process(context: ExecutionContext): Value {
        // The execution state is switched to Command for the evaluation. The finally block
        // restores the previous state even when evaluation throws, so a failed evaluation cannot
        // leave the context stuck in Command state.
        val previousExecutionState = context.executionState
        context.executionState = ExecutionState.Command

        try {
            return context.evaluate(expression)
        } finally {
            context.executionState = previousExecutionState
        }
    }
}
