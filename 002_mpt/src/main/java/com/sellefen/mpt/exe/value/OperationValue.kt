package com.sellefen.mpt.exe.value

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.evaluate
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterFirstNotNull
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.TypeWithName
import com.sellefen.parser.ast.TreeNode

/**
 * An operation as a value: a declared operation, a partial call of one, or a Kotlin lambda.
 * Parameters already given by a partial call are in [filled].
 */
sealed interface OperationValue : Value {
    val source: TreeNode?
    val operation: OperationDeclaration
    override val type: OperationResolvedType
    val filled: Map<TypeWithName, Value?>

    /**
     * Maps the declared parameters of [operation] to the parameters of [type] that stand for them.
     */
    fun replacements(context: MptParserContext): Map<TypeWithName, TypeWithName?>

    /**
     * Runs the operation with values given by the parameters of [type].
     */
    suspend fun runResolved(context: EvaluationContext, source: TreeNode, values: Map<TypeWithName, Value?>): Value?

    /**
     * The parameters that calls fill: those of [type], and for an incomplete type the declared ones that
     * [replacements] adds.
     */
    fun callParameters(context: MptParserContext): List<TypeWithName> =
        if (type.incomplete) replacements(context).keys.filter { it !in filled.keys } else type.parameters

    /**
     * Values are matched to the parameters of [type] by position.
     */
    suspend fun runWithValues(context: EvaluationContext, source: TreeNode, values: List<Value>): Value =
        runResolved(context, source, associateArguments(callParameters(context.parser), values).filterFirstNotNull().toMap()) ?: NullValue

    /**
     * Arguments are matched to the parameters of [type] by name or position, then evaluated.
     */
    suspend fun runWithArguments(context: EvaluationContext, source: TreeNode, arguments: List<Argument>): Value =
        runResolved(
            context,
            source,
            associateArguments(callParameters(context.parser), arguments).filterFirstNotNull()
                .associate { (parameter, argument) -> parameter to argument?.let { context.evaluate(it.expression) } }
        ) ?: NullValue

    override fun label(depth: Int): String = "${operation.qualifiedName}: ${type.label}"

    override fun castableTo(type: ResolvedType): Boolean = type is OperationResolvedType
}
