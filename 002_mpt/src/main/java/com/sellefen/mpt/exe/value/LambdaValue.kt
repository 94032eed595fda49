/*
 * Wraps a native suspend function as an operation value, so it can be called like a declared
 * operation. Each instance builds its own synthetic declaration once. runResolved flattens the
 * resolved argument map to plain names and passes it, with that declaration, to the body.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.parser.Hosted
import com.sellefen.mpt.model.parser.ModuleBuilderImpl
import com.sellefen.mpt.model.parser.Name
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationDeclarationBuilder
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.TreeNode

data class LambdaValue(
    override val source: TreeNode,
    override val type: OperationResolvedType,
    val body: suspend (EvaluationContext, TreeNode, OperationDeclaration, Map<String, Value?>) -> Value?,
) : OperationValue {
    override val filled: Map<TypeWithName, Value?> = mapOf()

    // Synthetic declaration in its own anonymous module, with a hosted (native) body
    override val operation: OperationDeclaration = OperationDeclarationBuilder(
        ModuleBuilderImpl("<lambda:${body.hashCode()}>", "")
    ).apply {
        name = Name(IdentifierNode(source.position, "", "<lambda>"))
        returnType = null
        body = Hosted(listOf())
    }.build()

    /**
     * Only a different operation type produces a retyped copy; the same type or any non-operation
     * type returns this instance unchanged.
     */
    override fun assignedTo(newType: ResolvedType): Value =
        if (this.type != newType && newType is OperationResolvedType) this.copy(type = newType) else
            this

    override fun replacements(context: MptParserContext): Map<TypeWithName, TypeWithName> = mapOf()

    /**
     * Arguments are keyed by their type name, and null values become NullValue, so the body sees
     * no Kotlin nulls in the map; if two keys share a name, toMap keeps the last one.
     */
    override suspend fun runResolved(
        context: EvaluationContext,
        source: TreeNode,
        values: Map<TypeWithName, Value?>
    ): Value? = body(context, source, operation, values.map { Pair(it.key.name, it.value ?: NullValue) }.toMap())
}
