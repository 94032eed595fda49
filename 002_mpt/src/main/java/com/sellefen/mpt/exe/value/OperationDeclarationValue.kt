/*
 * Wraps a parsed operation declaration as a callable value, with its resolved operation type and
 * any arguments already filled in. replacements lines the declared parameters up against filled or
 * resolved types. runResolved inverts that mapping so each declared parameter receives the value
 * passed under its replacing type, falling back to the filled one.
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

data class OperationDeclarationValue(
    override val source: TreeNode?,
    override val operation: OperationDeclaration,
    override val type: OperationResolvedType,
    override val filled: Map<TypeWithName, Value> = emptyMap(),
) : OperationValue {
    override fun replacements(context: MptParserContext): Map<TypeWithName, TypeWithName?> {
        val types = buildList {
            val iterator = type.parameters.iterator()
            // Each declared parameter takes a filled key with the same name, else the next unused
            // resolved type, else its own declared type when the resolved type is incomplete;
            // otherwise nothing is added. E.g. parameters a and b, with a filled and resolved
            // types [X], give [a's key, X].
            operation.parameters.forEach { param ->
                val filledParam = filled.keys.firstOrNull { it.name == param.name.name() }
                when {
                    filledParam != null -> add(filledParam)
                    iterator.hasNext() -> add(iterator.next())
                    type.incomplete -> add(param.typeWithName(context))
                }
            }
            // Resolved types left over after every declared parameter is matched are still
            // appended.
            while (iterator.hasNext()) add(iterator.next())
        }
        val parameters = operation.parameters.map(::AnonymousArgument)
        return associateArguments(types, parameters)
            .filterFirstNotNull()
            .associate { (first, second) -> first to second?.value?.typeWithName(context) }
    }

    override fun assignedTo(newType: ResolvedType): Value {
        // Non-operation types are ignored, so the value keeps an operation type.
        return if (type == newType || newType !is OperationResolvedType) {
            this
        } else {
            copy(type = newType)
        }
    }

    override suspend fun runResolved(
        context: EvaluationContext,
        source: TreeNode,
        values: Map<TypeWithName, Value?>,
    ): Value? {
        val source = this.source ?: source
        return context.runResolved(source, operation) {
            // Maps each replacing type back to the declared parameter it stands for
            val reverseReplacements = replacements(context.parser)
                .mapNotNull { (key, value) -> value?.let { it to key } }
                .toMap()
            buildMap {
                operation.parameters.forEach { param ->
                    val parameter = param.typeWithName(context.parser)
                    val key = reverseReplacements[parameter] ?: parameter
                    // Values passed in take precedence; filled arguments only supply keys that are
                    // absent or null in values.
                    val value = values[key] ?: filled[key]
                    this[parameter] = value
                }
            }
        }
    }
}
