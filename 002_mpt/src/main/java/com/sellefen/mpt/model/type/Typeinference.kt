/*
 * Computes a ResolvedType for a parsed expression by dispatching recursively on the expression's
 * node class. Unary and binary operators are handled by two private helpers, and both call back
 * into the main function for their operands. Block-shaped expressions (if, when, for) take their
 * type from the last statement of each block, but only when that statement is an
 * ExpressionStatement. Nullability is carried through newNullable, and branches that disagree are
 * merged with commonTypeWith. Operation calls bind type arguments either explicitly or by
 * inferring them from argument types.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.booleanResolvedType
import com.sellefen.mpt.model.filterBothNotNull
import com.sellefen.mpt.model.intResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.longResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.nullableAnyListResolvedType
import com.sellefen.mpt.model.nullableNullableAnyListResolvedType
import com.sellefen.mpt.model.numberResolvedType
import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.stringResolvedType
import com.sellefen.mpt.model.parser.BinaryExpression
import com.sellefen.mpt.model.parser.BooleanLiteral
import com.sellefen.mpt.model.parser.CastExpression
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.ExpressionStatement
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.IfExpression
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.IntLiteral
import com.sellefen.mpt.model.parser.ListElementLiteral
import com.sellefen.mpt.model.parser.MapElementLiteral
import com.sellefen.mpt.model.parser.Mpt
import com.sellefen.mpt.model.parser.NullLiteral
import com.sellefen.mpt.model.parser.ParenthesisExpression
import com.sellefen.mpt.model.parser.RealLiteral
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.parser.StringLiteral
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.UnaryExpression
import com.sellefen.mpt.model.parser.WhenExpression

/**
 * Branch order matters for StructuredLiteral: an explicit type wins, then the empty case, then the
 * uniform element kinds. Any other node class throws NoWhenBranchMatchedException.
 */
fun MptParserContext.inferTypeForExpression(expression: Expression): ResolvedType = when {
    expression is ParenthesisExpression -> inferTypeForExpression(expression.expression)
    expression is UnaryExpression -> inferTypeForUnaryExpression(expression)
    expression is BinaryExpression -> inferTypeForBinaryExpression(expression)
    expression is CastExpression -> when (expression.operator.keyword) {
        Mpt.As -> typeForTypeExpression(expression.type)
        Mpt.Is, Mpt.AssignableTo -> booleanResolvedType
        else -> unresolved
    }
    // A then block whose last statement yields no expression counts as nothingResolvedType.
    // Without an otherwise block, the value can be absent, so the then type is made nullable.
    expression is IfExpression -> {
        val thenType = expression.then.statements.lastOrNull().let {
            if (it is ExpressionStatement) inferTypeForExpression(it.expression)
            else null
        } ?: nothingResolvedType
        expression.otherwise?.let {
            val otherwise = it.statements.lastOrNull().let {
                if (it is ExpressionStatement) inferTypeForExpression(it.expression)
                else null
            } ?: nothingResolvedType
            // When commonTypeWith finds no common type and returns null, the elvis below gives the
            // result thenType made nullable.
            thenType.commonTypeWith(otherwise)
        } ?: thenType.newNullable(true)
    }
    expression is WhenExpression -> {
        // A case with a null condition acts as the else branch. Only when one exists can the
        // result be non-nullable.
        val withElse = expression.cases.any { it.condition == null }
        // Cases whose block yields no expression are skipped. The fold keeps the running common
        // type, and if no case contributes a type, the result is nothingResolvedType.
        expression.cases.fold(null as ResolvedType?) { p, c ->
            val then = c.then.statements.lastOrNull().let {
                if (it is ExpressionStatement) inferTypeForExpression(it.expression)
                else null
            }
            // When both types exist but have no common type, the later case's type replaces the
            // accumulated one. For example, cases typed Int and Int with no else case give a
            // nullable Int.
            p?.let { then?.let { p.commonTypeWith(then)?:then } }?:p?:then
        }?.newNullable(!withElse)?:nothingResolvedType
    }
    expression is ForExpression -> {
        val loopType = expression.loop.lastOrNull().let {
            if (it is ExpressionStatement) inferTypeForExpression(it.expression)
            else null
        } ?: nothingResolvedType
        // A body yielding nothing stays nothing rather than becoming a list of nothing.
        if (loopType == nothingResolvedType) loopType
        else listResolvedType(loopType)
    }
    expression is FieldAccess -> {
        val expressionType = inferTypeForExpression(expression.use as Expression)
        // A safe call makes the result nullable even when the accessed member is not.
        expressionType.newNullable(expressionType.nullable || expression.isSafeCall)
    }
    // Indexing yields the container's Element type argument, always nullable. A container without
    // an Element argument gives unresolved.
    expression is IndexAccess -> inferTypeForExpression(expression.expression).argumentTypes["Element"]?.newNullable(true) ?: unresolved
    expression is SearchAccess -> {
        // The lambda is the fallback used when no explicit type is given.
        val elementType = typeForTypeExpression(expression.type){ unresolved }
        // With stopAtFirst the result is a single, possibly missing element. Otherwise it is a
        // list, which is nullable only for a safe call.
        if (expression.stopAtFirst) elementType.newNullable(true)
        else listResolvedType(elementType).newNullable(expression.isSafeCall)
    }
    expression is FilterAccess -> {
        // Without an explicit type, the element type comes from the filtered expression's Element
        // argument.
        val elementType = typeForTypeExpression(expression.type) {
            inferTypeForExpression(expression.expression).argumentTypes["Element"] ?: unresolved
        }
        if (expression.stopAtFirst) elementType.newNullable(true)
        else listResolvedType(elementType).newNullable(expression.isSafeCall)
    }
    // A name with no known declaration resolves to unresolved. Only operation calls on an
    // OperationResolvedType are specialised further.
    expression is ReferenceUse -> (typeForNamed(namedForReference(expression.name)?.node) ?: unresolved).let {
        if (expression.isOperationCall && it is OperationResolvedType) {
            // Explicit type arguments are used only when their count equals the number of declared
            // type parameters.
            val argumentTypes = if (expression.typeArguments.size == it.argumentTypes.size) {
                val types = expression.typeArguments.map { t ->
                    resolveTypeReference(t, mapOf())
                }
                // explicit type arguments are bound to the declared type argument names in order
                it.argumentTypes.toList().zip(types) { (n, _), r -> n to r }.toMap()
            } else if (expression.typeArguments.isEmpty()) buildMap {
                // With no explicit type arguments, each matched parameter/argument pair lets
                // inferGenericType record bindings into the map being built.
                associateArguments(it.parameters, expression.arguments).forEach { (p, a) ->
                    if (p != null && a != null) {
                        val argumentType = inferTypeForExpression(a.expression)
                        inferGenericType(argumentType, p.type, this)
                    }
                }
            }
            else mapOf()
            // A partial call gets a type built from the bindings and the parameter/argument pairs
            // where both sides are present.
            if (expression.partial) it.partialTypeAfterCall(argumentTypes, associateArguments(it.parameters, expression.arguments).filterBothNotNull())
            else it.typeAfterCall(argumentTypes)
        } else it
    }
    expression is StringLiteral -> stringResolvedType
    expression is IntLiteral -> intResolvedType
    expression is RealLiteral -> realResolvedType
    // The null literal is typed as nothingResolvedType, so merging it with another branch goes
    // through commonTypeWith.
    expression is NullLiteral -> nothingResolvedType
    expression is BooleanLiteral -> booleanResolvedType
    expression is StructuredLiteral && expression.type != null -> typeForTypeExpression(expression.type)
    expression is StructuredLiteral && expression.value.isEmpty() -> typeForEmptyStructuredLiteral(expression) ?: unresolved
    // The earlier empty-value branch guarantees at least one element here, which makes the
    // non-null assertion on the fold below hold.
    expression is StructuredLiteral && expression.value.all { it is ListElementLiteral } -> {
        val actualArgumentTypes = expression.value.filterIsInstance<ListElementLiteral>().map {
            val type = inferTypeForExpression(it.expression)
            // An unfolded element that is itself a list contributes its Element type. For example,
            // an unfolded List of Int contributes Int.
            if (it.unfold == null) type
            else if (type.assignableTo(nullableNullableAnyListResolvedType)) type.argumentTypes["Element"] ?: unresolved
            else type
        }
        // Elements are merged left to right. Where no common type exists, the current element's
        // type replaces the accumulator, so with elements Int, Int the literal is a list of Int.
        val mostSpecializedArgumentType = actualArgumentTypes.fold<_, ResolvedType?>(null) { a, c ->
            if (a == null) c else (a.commonTypeWith(c) ?: c)
        }!!
        listResolvedType(mostSpecializedArgumentType)
    }
    expression is StructuredLiteral && expression.value.all { it is MapElementLiteral } -> {
        // Only the entry values are inferred, so keys play no part in the resulting map type.
        val actualArgumentTypes = expression.value.map {
            inferTypeForExpression(it.expression)
        }
        val mostSpecializedArgumentType = actualArgumentTypes.fold<_, ResolvedType?>(null) { a, c ->
            if (a == null) c else (a.commonTypeWith(c) ?: c)
        }!!
        mapResolvedType(mostSpecializedArgumentType)
    }
    expression is StructuredLiteral && expression.value.all { it is FieldLiteral } -> {
        StructuredResolvedType(null, expression.value.filterIsInstance<FieldLiteral>().map {
            val type = if (it.type != null)
                // A declared field type that fails to resolve falls back to the type inferred from
                // the field's expression.
                typeForTypeExpression(it.type)?:inferTypeForExpression(it.expression)
            else inferTypeForExpression(it.expression)
            TypeWithName(it, it.name.name(), type, it.expression)
        })
    }
    // A literal that mixes list, map and field elements has no single type.
    expression is StructuredLiteral -> unresolved
    else -> throw NoWhenBranchMatchedException()
}

private fun MptParserContext.inferTypeForUnaryExpression(expression: UnaryExpression): ResolvedType {
    val type = inferTypeForExpression(expression.expression)
    // For unary minus the checks run int, then long, then real, and any other operand also yields
    // real. The "!!" operator strips nullability.
    return when (expression.operator.shortenText()) {
        "-" -> if (type.assignableTo(intResolvedType)) intResolvedType
        else if (type.assignableTo(longResolvedType)) longResolvedType
        else if (type.assignableTo(realResolvedType)) realResolvedType
        else realResolvedType
        "!!" -> type.newNullable(false)
        "not" -> booleanResolvedType
        else -> unresolved
    }
}

private fun MptParserContext.inferTypeForBinaryExpression(expression: BinaryExpression): ResolvedType {
    // Both operands are always inferred first, even for operators whose result type ignores them.
    val leftType = inferTypeForExpression(expression.left)
    val rightType = inferTypeForExpression(expression.right)
    // For "-", a list on the left keeps its type, and for "-", "*", "/" and "%", int combined with
    // long widens to long, while any other pairing falls back to real. Comparisons and equality
    // always give boolean.
    return when (expression.operator.content) {
        "and", "or" -> booleanResolvedType
        "?:" -> {
            // The left type takes the right side's nullability, or becomes non-null when the right
            // side is a failure. For example, a nullable Int on the left and a plain Int on the
            // right give a plain Int.
            leftType.newNullable(if (rightType.isFailure()) false else rightType.nullable)
        }
        "+" -> if (leftType.assignableTo(pathResolvedType) || rightType.assignableTo(pathResolvedType)) pathResolvedType else {
            if (leftType.assignableTo(stringResolvedType)) leftType
            else if (leftType.assignableTo(nullableAnyListResolvedType)) leftType
            else if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(intResolvedType)) intResolvedType
            else if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
            else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
            else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(intResolvedType)) longResolvedType
            else if (leftType.assignableTo(numberResolvedType)) realResolvedType
            else unresolved
        }
        "-" -> if (leftType.assignableTo(nullableAnyListResolvedType)) leftType
        else if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(intResolvedType)) intResolvedType
        else if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
        else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
        else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(intResolvedType)) longResolvedType
        else realResolvedType
        "*" , "/" ,"%" -> if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(intResolvedType)) intResolvedType
        else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
        else if (leftType.assignableTo(intResolvedType) && rightType.assignableTo(longResolvedType)) longResolvedType
        else if (leftType.assignableTo(longResolvedType) && rightType.assignableTo(intResolvedType)) longResolvedType
        else realResolvedType
        "<", "<=", ">=", ">", "==", "!=" -> booleanResolvedType
        else -> unresolved
    }
}
