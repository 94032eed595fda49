/*
 * Turns a referenced value into the result of calling it, and evaluates an expression while
 * checking the type of its result. callValue passes anything that is not an operation call on an
 * operation value through unchanged. A full call is run through runWithArguments. A partial call
 * builds an OperationValueValue that holds the given arguments, already evaluated, and a narrowed
 * operation type.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.OperationValueValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterBothNotNull
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.type.operationCallArgumentTypes

suspend fun EvaluationContext.callValue(
    value: Value,
    expression: ReferenceUse
): Value {
    return if (expression.isOperationCall && value is OperationValue) {
        if (expression.partial) {
            // Partial call: the operation's parameters are paired with the supplied arguments, and
            // only the filtered pairs are bound.
            val arguments = associateArguments(
                value.type.parameters,
                expression.arguments
            ).filterBothNotNull()
            OperationValueValue(
                expression,
                value,
                value.type.partialTypeAfterCall(
                    parser.operationCallArgumentTypes(
                        expression,
                        value.operation,
                        arguments,
                        value.type.returnType,
                    ),
                    arguments
                ),
                arguments.associate { (key, it) -> key to evaluate(it.expression) },
            )
        } else {
            // Full call: the operation runs now, with all arguments.
            value.runWithArguments(this, expression, expression.arguments)
        }
    } else {
        value
    }
}

inline suspend fun <reified T : Value> EvaluationContext.evaluateAs(expression: Expression): T {
    val value = evaluate(expression)
    // A mismatch fails with the expected class name, the actual class name and the shortened
    // expression text.
    return if (value is T) {
        value
    } else {
        executionFail(
            "'${expression.shortenText()}' expecting ${T::class.simpleName} was ${value::class.simpleName}",
            expression
        )
    }
}
