package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterFirstNotNull
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.TypeWithName

/**
 * Evaluates the arguments of a call, in the order they are written, and gives them by parameter in
 * the order of the parameters. A parameter without argument gets null (its default applies);
 * arguments without parameter are dropped.
 */
suspend fun operationArguments(
    context: EvaluationContext,
    operation: OperationDeclaration,
    arguments: List<Argument>
): Map<TypeWithName, Value?> {
    val parameters = operation.parameters.map { it.typeWithName(context.parser) }
    val values = associateArguments(parameters, arguments).filterFirstNotNull()
        .associate { (parameter, argument) -> parameter to argument?.let { context.evaluate(it.expression) } }
    return parameters.associateWith { values[it] }
}

/**
 * Gives already evaluated values by parameter, matched by position.
 */
fun operationValues(
    context: EvaluationContext,
    operation: OperationDeclaration,
    values: List<Value>
): Map<TypeWithName, Value?> {
    val parameters = operation.parameters.map { it.typeWithName(context.parser) }
    val associated = associateArguments(parameters, values).filterFirstNotNull().toMap()
    return parameters.associateWith { associated[it] }
}
