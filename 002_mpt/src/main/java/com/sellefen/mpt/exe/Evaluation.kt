/*
 * Evaluates a parsed expression tree to a runtime Value by dispatching on the node kind in one
 * `when` and recursing into sub-expressions. The EvaluationContext supplies everything else: its
 * parser resolves type expressions, its stack holds block contexts and named values, `execute`
 * runs statements inside blocks, and `callValue` and `runWithArguments` perform invocation. Any
 * branch that runs statements pushes a block context first and pops it afterwards. Loops also
 * catch BreakException and clear the contexts opened since the current iteration. Failures go
 * through `executionFail`, which never returns, so code after a failed check can rely on the
 * checked type.
 */
package com.sellefen.mpt.exe

import com.sellefen.mpt.exe.value.BooleanValue
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.IntValue
import com.sellefen.mpt.exe.value.ListValue
import com.sellefen.mpt.exe.value.MapValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.NumberValue
import com.sellefen.mpt.exe.value.OperationDeclarationValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.RealValue
import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterBothNotNull
import com.sellefen.mpt.model.listStandardType
import com.sellefen.mpt.model.mapStandardType
import com.sellefen.mpt.model.nullableNullableAnyListResolvedType
import com.sellefen.mpt.model.nullableNullableAnyMapResolvedType
import com.sellefen.mpt.model.parser.BinaryExpression
import com.sellefen.mpt.model.parser.BooleanLiteral
import com.sellefen.mpt.model.parser.CastExpression
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.IfExpression
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.IntLiteral
import com.sellefen.mpt.model.parser.ListElementLiteral
import com.sellefen.mpt.model.parser.MapElementLiteral
import com.sellefen.mpt.model.parser.Mpt
import com.sellefen.mpt.model.parser.NullLiteral
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.ParenthesisExpression
import com.sellefen.mpt.model.parser.RealLiteral
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.parser.StringLiteral
import com.sellefen.mpt.model.parser.StructuredElementLiteral
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.UnaryExpression
import com.sellefen.mpt.model.parser.WhenExpression
import com.sellefen.mpt.model.type.OperationResolvedType
import com.sellefen.mpt.model.type.StandardResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.inferTypeForExpression
import com.sellefen.mpt.model.type.operationCallArgumentTypes
import com.sellefen.mpt.model.type.unresolved

// Turns an MPT expression into its runtime value: literals, casts, operators, control flow and references.
suspend fun EvaluationContext.evaluate(expression: Expression): Value {
    // Each branch yields a Value, but some return from the whole function early: an `if` with no
    // selected branch, a `for` over null, and references to operations.
    return when (expression) {
        is NullLiteral -> {
            NullValue
        }

        is ParenthesisExpression -> {
            evaluate(expression.expression)
        }

        is FieldAccess -> {
            val valueToAccess = evaluate(expression.expression)
            val name = expression.use.name.shortenText()
            // A safe call on null does not fail: the null itself is passed on to `callValue`. Only
            // structures and operations expose named fields, and a `valueAt` miss on them fails
            // just like any other receiver kind.
            val field = if (valueToAccess is NullValue && expression.isSafeCall) {
                valueToAccess
            } else if (valueToAccess is StructureValue || valueToAccess is OperationValue) {
                valueToAccess.valueAt(name) ?: run {
                    executionFail(
                        "Can't access field `$name` of: ${valueToAccess.label()}",
                        expression
                    )
                }
            } else {
                executionFail("Can't access field `$name` of: ${valueToAccess.label()}", expression)
            }

            // The field value goes through `callValue` together with the use node, not straight
            // back to the caller.
            callValue(field, expression.use)
        }

        is IndexAccess -> {
            val value = evaluate(expression.expression)
            // The index is evaluated before the safe-call check, so its side effects happen even
            // when the receiver is null.
            val indexValue = evaluate(expression.index)
            if (value is NullValue && expression.isSafeCall) {
                value
            } else if (value is ListValue && indexValue is IntValue) {
                // `getOrNull` turns an out-of-range index into NullValue instead of failing: on a
                // three-element list, index 5 or -1 yields NullValue.
                value.value.getOrNull(indexValue.value) ?: NullValue
            } else if (value is MapValue && indexValue is StringValue) {
                // A missing key also yields NullValue, so a key that is absent reads the same as a
                // key stored with NullValue.
                value.value[indexValue.value] ?: NullValue
            } else {
                // Every other pairing fails, for example a list indexed by a string or a map
                // indexed by an int.
                executionFail(
                    "Can't access index `${indexValue.shortenLabel()}' of:\n${value.label()}",
                    expression
                )
            }
        }
        is SearchAccess -> {
            val valueToAccess = evaluate(expression.expression)
            // The lambda gives `unresolved` as the fallback type; the lookup itself is delegated
            // to `search`.
            val type = parser.typeForTypeExpression(expression.type) { unresolved }
            search(expression, valueToAccess, type, expression.filter)
        }
        is FilterAccess -> {
            val valueToAccess = evaluate(expression.expression)
            // Same type resolution as a search; the filtering is delegated to `filter`.
            val type = parser.typeForTypeExpression(expression.type) { unresolved }
            filter(expression, valueToAccess, type, expression.filter)
        }
        is CastExpression -> {
            when (expression.operator.keyword) {
                Mpt.As -> {
                    val type = parser.typeForTypeExpression(expression.type)
                    val value = evaluate(expression.expression)
                    // The conversion of the evaluated value to the target type is left to
                    // `updateValue`.
                    updateValue(expression, value, type)
                }

                Mpt.Is -> {
                    val type = parser.typeForTypeExpression(expression.type)
                    val structuredResolvedType = type as? StructuredResolvedType
                    val expectedQualifiedName = structuredResolvedType?.qualifiedName
                    val value = evaluate(expression.expression)
                    val actualQualifiedName = value.qualifiedName
                    // When both sides carry a qualified name, the test is exact name equality, so
                    // a subtype structure does not pass. When only one side has a name, the result
                    // is false. When neither has one, the types must be assignable in both
                    // directions: a value whose type is assignable to the target but not the
                    // reverse gives false.
                    val isAssignableTo = if (expectedQualifiedName != null && actualQualifiedName != null) {
                        expectedQualifiedName == actualQualifiedName
                    } else if (actualQualifiedName != null) {
                        false
                    } else if (expectedQualifiedName != null) {
                        false
                    } else {
                        value.type.assignableTo(type) && type.assignableTo(value.type)
                    }
                    isAssignableTo.value
                }
                Mpt.AssignableTo -> {
                    val type = parser.typeForTypeExpression(expression.type)
                    val value = evaluate(expression.expression)
                    // Unlike `is`, this test checks assignability in one direction only.
                    value.type.assignableTo(type).value
                }

                else -> {
                    executionFail(
                        "Unsupported cast operator '${expression.operator.shortenText()}'",
                        expression
                    )
                }
            }
        }

        is UnaryExpression -> {
            // The operator is chosen by its text, not by a keyword constant.
            when (expression.operator.shortenText()) {
                "-" -> {
                    val value = evaluateAs<NumberValue>(expression.expression)
                    value.minus()
                }

                "not" -> {
                    val value = evaluateAs<BooleanValue>(expression.expression)
                    value.not()
                }

                "!!" -> {
                    val value = evaluate(expression.expression)
                    // `executionFail` never returns, so only non-null values reach the following
                    // line.
                    if (value is NullValue) {
                        executionFail("Value shouldn't be null", expression)
                    }
                    value
                }

                else -> {
                    executionFail(
                        "Unsupported unary operator '${expression.operator.shortenText()}'",
                        expression
                    )
                }
            }
        }

        is BinaryExpression -> {
            evaluateBinaryExpression(expression)
        }

        is BooleanLiteral -> {
            BooleanValue(expression.value)
        }

        is IfExpression -> {
            // The condition is evaluated before the block context is pushed. The context is pushed
            // even when no branch will run, which is why the null path below pops it before
            // returning.
            val condition = evaluate(expression.condition)
            val context = stack.pushBlockContext(expression)
            val statementsToExecute = if (condition.asBoolean) expression.then.statements
            else expression.otherwise?.statements

            // A false condition with no `else` block makes the whole `if` evaluate to NullValue.
            if (statementsToExecute == null) {
                stack.popContext(context)
                return NullValue
            }
            // The value of the `if` is the value of its last executed statement; an empty block
            // leaves NullValue.
            var lastValue: Value = NullValue
            statementsToExecute.forEach { statement ->
                lastValue = execute(statement)
            }
            stack.popContext(context)
            lastValue
        }

        is WhenExpression -> {
            var lastValue: Value = NullValue
            // Cases are tried in order and the first match wins, because of the `break`. A case
            // without a condition always matches. If no case matches, the result stays NullValue.
            for (case in expression.cases) {
                // Each condition is evaluated outside any block context; only the chosen case's
                // statements run inside one.
                val valueToMatch = case.condition?.let { evaluate(it) }?.asBoolean ?: true
                if (!valueToMatch) continue
                val context = stack.pushBlockContext(case)
                case.then.statements.forEach { statement ->
                    lastValue = execute(statement)
                }
                stack.popContext(context)
                break
            }
            lastValue
        }

        is StringLiteral -> {
            // The literal evaluates itself against this context to produce the String.
            StringValue(expression.evaluate(this))
        }

        is IntLiteral -> {
            IntValue(expression.value)
        }

        is RealLiteral -> {
            RealValue(expression.value)
        }

        is StructuredLiteral -> {
            if (expression.value.isEmpty()) {
                // With no explicit type, the parser's guess for an empty literal is used, falling
                // back to `unresolved`.
                val type = parser.typeForTypeExpression(expression.type) {
                    parser.typeForEmptyStructuredLiteral(expression) ?: unresolved
                }
                when (type) {
                    is StructuredResolvedType -> {
                        // An empty literal gives no fields, so every field value comes from
                        // `missingFields`; its positions are discarded and only the values are
                        // kept.
                        val missingFields = missingFields(
                            expression,
                            emptyList(),
                            type
                        )
                        StructureValue(missingFields.map { it.second }, type)
                    }
                    else -> {
                        // The map check runs before the list check, so a type assignable to both
                        // becomes an empty map.
                        if (type.assignableTo(nullableNullableAnyMapResolvedType)) {
                            MapValue(mutableMapOf(), type)
                        } else if (type.assignableTo(nullableNullableAnyListResolvedType)) {
                            ListValue(mutableListOf(), type)
                        } else {
                            executionFail("Empty structure can't be translated to '${type.label}'", expression)
                        }
                    }
                }
            } else {
                val type = parser.typeForTypeExpression(expression.type) {
                    parser.inferTypeForExpression(expression)
                }
                when (type) {
                    is StructuredResolvedType -> {
                        // `associateArguments` pairs declared fields with the literal's elements,
                        // and `filterBothNotNull` drops pairs missing either side. Each kept
                        // element is cast to StructuredElementLiteral, and its field takes the
                        // declared field's name.
                        val elements = associateArguments(type.allFields, expression.value).filterBothNotNull()
                            .map { (field, structuredElement) ->
                                val element = structuredElement as StructuredElementLiteral
                                FieldValue(
                                    field.name,
                                    evaluate(element.expression)
                                )
                            }
                        val missingFields = missingFields(
                            expression,
                            elements,
                            type
                        )
                        // Each position indexes into the growing result list, so order matters.
                        // With fields a, b, c and only a and c given, inserting (1, b) into [a, c]
                        // yields [a, b, c].
                        val result = elements.toMutableList()
                        missingFields.forEach { (position, value) ->
                            result.add(position, value)
                        }
                        StructureValue(result, type)
                    }
                    is StandardResolvedType -> {
                        if (type.type == listStandardType) {
                            val list = mutableListOf<Value>()
                            // Only list-element parts are used. An unfolded list is spliced in, an
                            // unfolded null is dropped, and any other unfolded value is appended
                            // as one element.
                            expression.value.filterIsInstance<ListElementLiteral>().forEach { part ->
                                val element = evaluate(part.expression)
                                if (part.unfold == null) {
                                    list += element
                                } else if (element is ListValue) {
                                    list.addAll(element.value)
                                } else if (element !is NullValue) {
                                    list += element
                                }
                            }
                            ListValue(list, type)
                        } else if (type.type == mapStandardType) {
                            val map = mutableMapOf<String, Value>()
                            // Keys come from evaluating each index against this context. A
                            // repeated key overwrites the earlier entry, so the last one wins.
                            expression.value.filterIsInstance<MapElementLiteral>().forEach { part ->
                                val key = part.index.evaluate(this)
                                map[key] = evaluate(part.expression)
                            }
                            MapValue(map, type)
                        } else {
                            // Standard types other than list and map can't be built from a
                            // literal.
                            executionFail(
                                "Can't evaluate structured literal '${expression.shortenText()}'",
                                expression
                            )
                        }
                    }
                    else -> {
                        executionFail("Can't evaluate structured literal '${expression.shortenText()}'", expression)
                    }
                }
            }
        }

        is ForExpression -> {
            // The range form counts from the start inclusive to the end exclusive: 2 and 5 give i
            // = 2, 3, 4, and an end at or below the start gives an empty list.
            if (expression.range != null) {
                val start = evaluateAs<IntValue>(expression.expression).value
                val to = evaluateAs<IntValue>(expression.range).value

                val name = expression.name.name()
                val values = mutableListOf<Value>()
                // Each iteration pushes a fresh context, so the loop variable is rebound per
                // iteration. The lateinit variable is always set before a break can occur, since
                // the break is raised from inside an iteration.
                lateinit var context: BlockContext
                try {
                    for (i in start until to) {
                        context = stack.pushBlockContext(expression)
                        stack.setValueForName(expression.name, name, i.value, null, true)
                        var lastValue: Value = NullValue
                        for (statement in expression.loop) {
                            lastValue = execute(statement)
                        }
                        // The result collects the last statement value of each completed
                        // iteration. An iteration cut short by break adds nothing, but earlier
                        // values are kept.
                        values += lastValue
                        stack.popContext(context)
                    }
                } catch (exception: BreakException) {
                    // A break leaves the loop: drop every context opened since the current iteration
                    stack.clearContextUntil(context)
                }
                // The result list is typed `anyResolvedType` whatever its elements are.
                ListValue(values, anyResolvedType)
            } else {
                val it = evaluate(expression.expression)
                val valuesResult = mutableListOf<Value>()
                // Looping over null gives an empty list and returns immediately, without pushing
                // any context.
                if (it == NullValue) {
                    return ListValue(valuesResult, anyResolvedType)
                }

                val name = expression.name.name()
                lateinit var context: BlockContext
                try {
                    // Any looped value goes through `asValueList`; the per-iteration handling
                    // matches the range form above.
                    for (loopedElement in it.asValueList) {
                        context = stack.pushBlockContext(expression)
                        stack.setValueForName(expression.name, name, loopedElement, null, true)
                        var lastValue: Value = NullValue
                        for (statement in expression.loop) {
                            lastValue = execute(statement)
                        }
                        valuesResult += lastValue
                        stack.popContext(context)
                    }
                } catch (exception: BreakException) {
                    // A break leaves the loop: drop every context opened since the current iteration
                    stack.clearContextUntil(context)
                }
                ListValue(valuesResult, anyResolvedType)
            }
        }

        is ReferenceUse -> {
            // Only a name that resolves to an OperationDeclaration takes one of the three
            // operation paths below. An unresolved name, or one naming any other node, falls
            // through to the stack lookup at the end.
            resolve(expression.name)?.node
                ?.let { resolvedOperation ->
                    if (resolvedOperation is OperationDeclaration) {
                        // A partial call binds the supplied arguments now and yields an operation
                        // value whose type covers the remaining parameters.
                        if (expression.isOperationCall && expression.partial) {
                            val operationType = parser.typeForNamed(resolvedOperation)
                            // Because `executionFail` never returns, `operationType` is smart-cast
                            // to OperationResolvedType below.
                            if (operationType !is OperationResolvedType) {
                                executionFail(
                                    "Operation '${expression.name.shortenText()}' hasn't an operation type (shouldn't happen)",
                                    expression
                                )
                            }
                            val arguments = associateArguments(operationType.parameters, expression.arguments)
                                .filterBothNotNull()
                            // The argument types are computed from the matched pairs and the
                            // declared return type, with null as the final argument.
                            val finalArgumentTypes = parser.operationCallArgumentTypes(
                                expression,
                                resolvedOperation,
                                arguments,
                                operationType.returnType,
                                null
                            )
                            val partialType = operationType.partialTypeAfterCall(finalArgumentTypes, arguments)
                            return OperationDeclarationValue(
                                expression,
                                resolvedOperation,
                                partialType,
                                arguments.associate { (parameter, argument) -> parameter to evaluate(argument.expression) }
                            )
                        } else if (expression.isOperationCall) {
                            // A full call runs the operation directly with the call's raw argument
                            // expressions.
                            return runWithArguments(expression, resolvedOperation, expression.arguments)
                        } else {
                            // A bare reference without call syntax yields the operation as a value
                            // with nothing bound.
                            val operationType = parser.typeForNamed(resolvedOperation)
                            if (operationType !is OperationResolvedType) {
                                executionFail(
                                    "Operation '${expression.name.shortenText()}' hasn't an operation type (shouldn't happen)",
                                    expression
                                )
                            }
                            return OperationDeclarationValue(
                                expression,
                                resolvedOperation,
                                operationType
                            )
                        }
                    }
                }
            // Ordinary names are read from the stack, and the value goes through `callValue` with
            // the reference node, as a field access does.
            val value = stack.valueForName(expression.name)
            callValue(value, expression)
        }
    }
}
