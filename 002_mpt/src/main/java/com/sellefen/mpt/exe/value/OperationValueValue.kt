/*
 * Wraps another operation value under a different operation type and forwards calls to it.
 * replacements pairs parameter slots with types taken from the operation's declared parameters.
 * runResolved inverts that pairing so each wrapped parameter can be read from the caller's values
 * or from filled.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.AnonymousArgument
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterFirstNotNull
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.ast.TreeNode

data class OperationValueValue(
    override val source: TreeNode?,
    val value: OperationValue,
    override val type: OperationResolvedType,
    override val filled: Map<TypeWithName, Value> = mapOf()
) : OperationValue {
    override val operation: OperationDeclaration = value.operation

    // Already filled parameters keep their slot; the others take this type's parameters in order.
    override fun replacements(context: MptParserContext): Map<TypeWithName, TypeWithName?> {
        // The iterator is shared: slots without a filled match take this type's parameters in
        // order, and any left over are appended afterward. E.g. wrapped (a, b, c), a filled key
        // named b and this type (x, y, z) give [x, b, y, z].
        val it = type.parameters.iterator()
        val parameters = value.type.parameters.mapTo(mutableListOf()) { param ->
            val current = filled.keys.find { it.name == param.name }
            if (current != null) {
                current
            } else if (it.hasNext()) {
                it.next()
            } else param
        }
        it.forEach { parameters += it }
        val arguments = operation.parameters.map { AnonymousArgument(it) }
        return associateArguments(parameters, arguments).filterFirstNotNull()
            .associate { (key, it) -> key to it?.value?.typeWithName(context) }
    }

    /**
     * Only an OperationResolvedType can retype the wrapper; any other type returns it unchanged.
     */
    override fun assignedTo(newType: ResolvedType): Value {
        return if (type != newType) {
            when (newType) {
                is OperationResolvedType -> copy(type = newType)
                else -> this
            }
        } else this
    }

    override suspend fun runResolved(
        context: EvaluationContext,
        source: TreeNode,
        values: Map<TypeWithName, Value?>
    ): Value? {
        // Inverted so a replacement type maps back to its slot; null replacements are dropped, and
        // if two slots share one replacement the later one wins.
        val replacements = replacements(context.parser).mapNotNull { (key, value) ->
            value?.let { it to key }
        }.toMap()

        // Look up each wrapped parameter under its replacement name, falling back to the filled values.
        val newValues = value.type.parameters.associateWith {
            val param = replacements[it] ?: it
            values[param] ?: filled[param]
        }
        return value.runResolved(context, source, newValues)
    }
}
