/*
 * Type-checks a parsed unit of the mpt language and reports each problem as a "Type" ParsingError
 * on the unit's parser. verifyType sends each tree node to a check for its kind. Most checks work
 * out an expected type and pass it to verifyExpressionType, which recurses through the expression.
 * That function pushes expected types down into subexpressions, returns the actual type back up,
 * and records mismatches along the way. Type parameters of operations and type references are
 * worked out by operationCallArgumentTypes and typeReferenceArgumentTypes, which use
 * inferGenericType. Binary operators go through verifyBinaryExpressionType and its plus, minus and
 * arithmetic helpers. Errors build up in the parser, and the context also records argument types,
 * the types of empty structured literals and field sources for later lookups.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.anyStandardType
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.associateParametersAndArguments
import com.sellefen.mpt.model.booleanResolvedType
import com.sellefen.mpt.model.filterBothNotNull
import com.sellefen.mpt.model.intResolvedType
import com.sellefen.mpt.model.listResolvedType
import com.sellefen.mpt.model.longResolvedType
import com.sellefen.mpt.model.mapResolvedType
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.nullableAnyListResolvedType
import com.sellefen.mpt.model.nullableAnyMapResolvedType
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.nullableNullableAnyCollectionResolvedType
import com.sellefen.mpt.model.nullableNullableAnyListResolvedType
import com.sellefen.mpt.model.nullableNullableAnyMapResolvedType
import com.sellefen.mpt.model.nullableRegexResolvedType
import com.sellefen.mpt.model.nullableStringResolvedType
import com.sellefen.mpt.model.numberResolvedType
import com.sellefen.mpt.model.operationStructuredResolvedType
import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.regexResolvedType
import com.sellefen.mpt.model.stringResolvedType
import com.sellefen.mpt.model.parser.AbstractBinaryExpression
import com.sellefen.mpt.model.parser.AccessNode
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.Assignment
import com.sellefen.mpt.model.parser.BinaryExpression
import com.sellefen.mpt.model.parser.BooleanLiteral
import com.sellefen.mpt.model.parser.CastExpression
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.ConstrainedType
import com.sellefen.mpt.model.parser.ControlStatement
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.ExpressionLiteralPart
import com.sellefen.mpt.model.parser.ExpressionStatement
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.FieldLiteral
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.FilterAccess
import com.sellefen.mpt.model.parser.ForExpression
import com.sellefen.mpt.model.parser.IfExpression
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.IntLiteral
import com.sellefen.mpt.model.parser.ListElementLiteral
import com.sellefen.mpt.model.parser.MapElementLiteral
import com.sellefen.mpt.model.parser.Mpt
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.NullLiteral
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.ParametricDeclaration
import com.sellefen.mpt.model.parser.ParenthesisExpression
import com.sellefen.mpt.model.parser.RealLiteral
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.SearchAccess
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.parser.StringLiteral
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.StructuredLiteral
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UnaryExpression
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.parser.Variable
import com.sellefen.mpt.model.parser.WhenExpression
import com.sellefen.mpt.model.parser.WhileStatement
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode
import kotlin.math.max

/**
 * Verify the typing of [node] according to its kind.
 */
fun MptParserContext.verifyType(unit: MptParsedUnit, parents: List<TreeNode>, node: TreeNode) {
    // Only the first matching branch runs, so a node that is an instance of more than one listed
    // kind gets only the check listed first. Node kinds not listed here get no type check at all.
    when (node) {
        is ConstrainedType -> verifyConstrainedType(node, unit)
        is ControlStatement -> verifyControlStatement(node, parents, unit)
        is ExpressionStatement -> verifyExpressionStatement(node, parents, unit)
        is Assignment -> verifyAssignment(node, unit)
        is OperationDeclaration -> verifyOperationDeclaration(node, unit)
        is Variable -> verifyVariable(node, parents, unit)
        is TypeReference -> verifyTypeReference(node, unit.parser)
        is Structure -> verifyStructure(node, unit)
        is ExpressionLiteralPart -> verifyExpressionLiteralPart(node, unit)
        is AnnotationUsage -> verifyAnnotationUsage(node, parents, unit)
        is AnnotationDeclaration -> verifyAnnotationDeclaration(node, unit)
    }
}

/**
 * The constrain expression must be Boolean. The optional message must be a String, and it is
 * checked only when present.
 */
fun MptParserContext.verifyConstrainedType(node: ConstrainedType, unit: MptParsedUnit) {
    verifyExpressionType(node.constrain, booleanResolvedType, unit.parser)
    node.message?.also { verifyExpressionType(it, stringResolvedType, unit.parser) }
}

/**
 * A while loop's condition must be Boolean. Any control statement that is the last statement of
 * the body found by operationBody() is reported when the last OperationDeclaration in parents
 * returns a value, because a control statement leaves no value to return.
 */
fun MptParserContext.verifyControlStatement(node: ControlStatement, parents: List<TreeNode>, unit: MptParsedUnit) {
    if (node is WhileStatement) {
        verifyExpressionType(node.expression, booleanResolvedType, unit.parser)
    }
    // With no OperationDeclaration among the parents, lastOrNull gives null and the return check
    // is skipped.
    parents.filterIsInstance<OperationDeclaration>().lastOrNull()?.also { operation ->
        val isLastExpression = node == parents.operationBody()?.statements?.lastOrNull()
        if (isLastExpression && !operation.operationReturnsNothing) {
            unit.parser.addError(ParsingError(node.position, node.endPosition, "Operation '${operation.name.name()}' must return a '${operation.returnType?.shortenText()}' value", Severity.Severe, "Type"))
        }
    }
}

/**
 * Picks the expected type for the statement's expression. The operation's return type is used only
 * when the statement ends the operation's own Statements body and that operation returns a value.
 * In every other case the expression's own inferred type is the expected type, so only errors
 * nested inside the expression can appear.
 */
fun MptParserContext.verifyExpressionStatement(node: ExpressionStatement, parents: List<TreeNode>, unit: MptParsedUnit) {
    val operation = parents.filterIsInstance<OperationDeclaration>().lastOrNull()
    val expected = if (operation?.body is Statements) {
        //We are in an operation with a body we need to verify expected return type
        val script = parents.operationBody()
        // Comparing operation.body with the body found from parents makes sure the statement
        // belongs to this operation's body and not to some other body between them.
        val isLastExpression = operation.body == script && node == script?.statements?.lastOrNull()
        if (isLastExpression && !operation.operationReturnsNothing) {
            // The operation's resolved type is called with no type arguments to get its return
            // type. If the operation has no resolvable type, nothingResolvedType is used as the
            // expected type instead.
            typeForNamed(operation)?.typeAfterCall(emptyMap()) ?: nothingResolvedType
        } else {
            inferTypeForExpression(node.expression)
        }
    } else {
        inferTypeForExpression(node.expression)
    }
    verifyExpressionType(node.expression, expected, unit.parser)
}

fun MptParserContext.verifyAssignment(node: Assignment, unit: MptParsedUnit) {
    // The expected type is the type of the assigned target. Both "=" and compound forms such as
    // "+=" then go through the binary operator rules, where the right side (and for compound forms
    // the left side too) is checked against it.
    val expected = resolveTypeForVariableAssignment(node.assigned)
    verifyBinaryExpressionType(node, expected, unit.parser)
}

/**
 * Check for operation return type to be filled
 */
fun MptParserContext.verifyOperationDeclaration(node: OperationDeclaration, unit: MptParsedUnit) {
    val body = node.body
    if (body is Statements) {
        // An empty Statements body is an error only when the operation must return something.
        // Bodies that are not Statements are not checked here.
        if (body.statements.isEmpty() && !node.operationReturnsNothing) {
            //No statement found when there are one required
            unit.parser.addError(ParsingError(node.position, node.endPosition, "Operation '${node.name.name()}' must return a '${node.returnType?.shortenText()}' value", Severity.Severe, "Type"))
        }
    }
}

/**
 * Verify if the type specified for the variable is assignable by the value given or if no type specified that the expression is a valid corresponding type
 */
fun MptParserContext.verifyVariable(node: Variable, parents: List<TreeNode>, unit: MptParsedUnit) {
    val expression = node.expression
    // When an enclosing Variable with an initializer (one that is not a control statement) or an
    // enclosing StructuredLiteral exists, that ancestor's verifyExpressionType already recursed
    // into this node. Skipping here keeps the same errors from being reported twice.
    val isAlreadyChecked = parents.any { ((it is Variable && it.expression != null) && it !is ControlStatement) || (it is StructuredLiteral) }
    //Empty structured literal whose type is not registered yet
    val isEmptyStructuredLiteral = if (expression is StructuredLiteral && expression.value.isEmpty()) !isEmptyStructureLiteralRegistered(expression) else false
    if (!isAlreadyChecked || isEmptyStructuredLiteral) {
        // A variable with neither a resolvable declared type nor an inferable one is checked
        // against unresolved.
        val expected = typeForNamed(node) ?: unresolved
        if (expression != null) {
            verifyExpressionType(expression, expected, unit.parser)
        }
        if (node is ConstantDeclaration && node.expression != null) {
            // Constant initializers are also passed to canBeEvaluatedAtInitialization, labelled
            // "Constant", for this unit.
            canBeEvaluatedAtInitialization("Constant", node.expression, unit)
        }
    }
}

/**
 * Verify that every mixin of the structure references a structure
 */
fun MptParserContext.verifyStructure(node: Structure, unit: MptParsedUnit) {
    node.mixins.forEach {
        // Each mixin is resolved with an empty type-argument map. Anything that resolves to
        // something other than a structured type, including failures, is reported at that mixin
        // reference.
        val mixin = resolveTypeReference(it, emptyMap())
        if (mixin !is StructuredResolvedType) {
            unit.parser.addError(ParsingError(it.position, it.endPosition, "'${it.shortenText()}' doesn't reference a structure", Severity.Severe, "Type"))
        }
    }
}

fun MptParserContext.verifyExpressionLiteralPart(node: ExpressionLiteralPart, unit: MptParsedUnit) {
    // An embedded expression may have any type, null included, so this call only surfaces errors
    // inside the expression itself.
    verifyExpressionType(node.expression, nullableAnyResolvedType, unit.parser)
}

/**
 * Verify that annotation constrains are an operation type and a structured type
 */
fun MptParserContext.verifyAnnotationDeclaration(node: AnnotationDeclaration, unit: MptParsedUnit) {
    // The operation constrain must resolve to an operation type, and the annotation constrain to a
    // structured type. Each is optional and checked on its own.
    node.operationConstrain?.also {
        val constrain = typeForTypeExpression(it)
        if (constrain !is OperationResolvedType) {
            unit.parser.addError(ParsingError(it.position, it.endPosition, "Annotation constrain for an operation must be an operation type", Severity.Severe, "Type"))
        }
    }
    node.annotationConstrain?.also {
        val constrain = typeForTypeExpression(it)
        if (constrain !is StructuredResolvedType) {
            unit.parser.addError(ParsingError(it.position, it.endPosition, "Annotation constrain for an annotation must be a structured type", Severity.Severe, "Type"))
        }
    }
}

/**
 * Type of [variable] from its declared type, else inferred from its expression
 */
fun MptParserContext.typeForVariable(variable: Variable): ResolvedType {
    // The declared type wins over the initializer's inferred type. With neither, the result is
    // unresolved.
    return variable.type?.let { typeForTypeExpression(it) } ?: variable.expression?.let { inferTypeForExpression(it) } ?: unresolved
}

/**
 * Verify the expression against the expected type
 */
fun MptParserContext.verifyExpressionType(node: Expression, expected: ResolvedType, parser: MptParser, source: Expression = node): ResolvedType {
    // Returns the actual type of node and records mismatches against expected on parser. source is
    // the node where some errors are reported. Parts of the recursion pass it down unchanged, so a
    // mismatch deep in a chain such as a.b.c is reported over the whole outer expression, while
    // calls without source report at the subexpression.
    return when (node) {
        is ParenthesisExpression -> {
            // Parentheses do not change the type, so the inner expression is checked against the
            // same expected type and source.
            verifyExpressionType(node.expression, expected, parser, source)
        }
        is FieldAccess -> {
            //Expression access field |>a.b.c<|
            //Can be an enum parameter or a field access

            //Calculate expected constrained field type
            val fieldType = node.use.name.shortenText()
            // For a.b the field name b is first checked against expected, which gives the field's
            // actual type. That type builds a one-field anonymous structure constraint, nullable
            // when the access is a safe call. For example, a.b expecting Int checks b against Int,
            // then requires a to be a structure with field b: Int.
            val actualFieldUseType = verifyExpressionType(node.use, expected, parser)
            val constrainedField = StructuredResolvedType(null, listOf(TypeWithName(null, fieldType, actualFieldUseType, null)), nullable = node.isSafeCall)

            // The receiver is checked against that single-field structure, so any receiver lacking
            // a suitable field of that name is reported.
            val actual = verifyExpressionType(node.expression, constrainedField, parser, source)
            checkSafeCall(actual, expected, node, parser)
            // The result is the field's type from the receiver's own fields. It is made nullable
            // when the field already is or the access is a safe call, so a?.b with b: Int yields
            // Int?. A receiver that is neither a structure nor an operation yields unresolved.
            when (actual) {
                is StructuredResolvedType -> {
                    //NULL SAFETY Safe call chain propagate null
                    actual.allFields.firstOrNull { it.name == fieldType }?.type?.let { it.newNullable(it.nullable || node.isSafeCall) } ?: unresolved
                }
                is OperationResolvedType -> {
                    //Fields of an operation value are the ones of the operation structure
                    operationStructuredResolvedType.allFields.firstOrNull { it.name == fieldType }?.type?.let { it.newNullable(it.nullable || node.isSafeCall) } ?: unresolved
                }
                else -> unresolved
            }
        }
        is IndexAccess -> {
            //Expression access index |>a[1]<|
            //Check expression type and verify entry at index
            val actualIndexType = verifyExpressionType(node.index, anyResolvedType, parser, source)
            // The index type decides the receiver's shape: an Int index needs a list of expected
            // and a String index needs a map of expected. For example, a[1] expecting String
            // requires a to be a list of String. Any other index type is an error, and the
            // receiver is then checked against unresolved.
            val constrainedType = when {
                actualIndexType.assignableTo(intResolvedType) -> listResolvedType(expected) //Here expected type is the returned element type
                actualIndexType.assignableTo(stringResolvedType) -> mapResolvedType(expected) //Here expected type is the returned element type
                else -> {
                    addExpectedTypeError(actualIndexType.label, "Int or String", node.index, parser)
                    unresolved
                }
            }
            // The receiver's expected type is nullable only for a safe index access such as a?[1].
            val actual = verifyExpressionType(node.expression, constrainedType.newNullable(node.isSafeCall), parser, source)
            // checkSafeCall always reports an index access used where a non-null value is
            // expected, unless its first branch reports the receiver first.
            checkSafeCall(actual, expected, node, parser)
            // The result is expected made nullable, not a type read from the receiver, since the
            // entry at that index may be missing or null.
            expected.newNullable(true) //Can be any element of collection including null
        }
        is SearchAccess -> {
            //Expression access field |>a?.{myFilterCondition()}<|
            val actual = verifyExpressionType(node.expression, nullableAnyResolvedType, parser, source)
            checkSafeCall(actual, expected, node, parser)
            //Just verify filter
            node.filter?.also { verifyExpressionType(it, booleanResolvedType, parser, source) }
            // The element type comes from the type written in the search. A search for the first
            // match gives that type made nullable, since nothing may match. Otherwise the result
            // is a list of it, nullable only for a safe call.
            val elementType = typeForTypeExpression(node.type)
            val typeAfterAccess = if (node.stopAtFirst) {
                elementType.newNullable(true) //Searching for first can return null
            } else {
                //NULL SAFETY Safe call chain propagate null
                listResolvedType(elementType).newNullable(node.isSafeCall)
            }
            // The resulting type is checked against expected, with errors reported at source.
            checkAssignable(typeAfterAccess, expected, source, parser)
            typeAfterAccess
        }
        is FilterAccess -> {
            //Expression access field |>a.[myFilterCondition()]<|
            val actualFilterExpressionType = inferTypeForExpression(node.expression)
            val constrainedType = actualFilterExpressionType.newNullable(node.isSafeCall)
            val actual = verifyExpressionType(node.expression, constrainedType, parser, source)
            checkSafeCall(actual, expected, node, parser)
            //Just verify filter
            node.filter?.also { verifyExpressionType(it, booleanResolvedType, parser, source) }
            // The element type is the explicit type if given. Otherwise it is the receiver's
            // "Element" type argument, so filtering a List<Int> gives Int elements, and unresolved
            // when the receiver has no such argument.
            val elementType = node.type?.let { typeForTypeExpression(it) } ?: actual.argumentTypes["Element"] ?: unresolved //Keep first element type if not specified return element will be of the same type as the list
            // A first-match filter yields a nullable element. A full filter yields a list of
            // elements, nullable only for a safe call.
            val typeAfterAccess = if (node.stopAtFirst) {
                //First element found can be null
                elementType.newNullable(true)
            } else {
                //NULL SAFETY Safe call chain propagate null
                listResolvedType(elementType).newNullable(node.isSafeCall)
            }
            checkAssignable(typeAfterAccess, expected, source, parser)
            typeAfterAccess
        }
        is ReferenceUse -> {
            //Expression use reference |>a(abc)<|
            //Named is parameter or variable or field or operation

            val namedUsed = namedForReference(node.name)?.node as? Named
            // A call to something that is neither an operation declaration nor a variable yields
            // unresolved without adding an error here.
            if (node.isOperationCall) {
                when (namedUsed) {
                    is OperationDeclaration -> {
                        // Pairs declared parameters with call arguments. Either side of a pair may
                        // be null for missing or extra arguments.
                        val argumentAssociations = associateParametersAndArguments(namedUsed.parameters, node.arguments)

                        //check parametric arguments
                        val actualArgumentTypes = operationCallArgumentTypes(node, namedUsed, argumentAssociations, expected, parser)

                        //Calculate type of operation for association
                        registerArgumentTypes(node, actualArgumentTypes)
                        // A partial call yields the operation type left over after binding only
                        // the pairs that have both a parameter and an argument. A full call yields
                        // the declared return type with type parameters replaced by
                        // actualArgumentTypes.
                        val typeAfterCall = if (node.partial) resolvePartialOperation(namedUsed, actualArgumentTypes, argumentAssociations.filterBothNotNull()) else resolveOperationReturn(namedUsed, actualArgumentTypes)

                        // Argument checking runs after the result type is computed and reports
                        // missing, extra or mismatched arguments; partial calls are passed through
                        // so checkArgumentAssociation can allow unbound parameters.
                        checkArgumentAssociation(argumentAssociations, actualArgumentTypes, node.partial, parser, source)

                        // When the call's type already failed to resolve, the assignability check
                        // is skipped, so no second error is stacked on it.
                        if (!typeAfterCall.isFailure()) {
                            //If failure then it's useless to continue verifications
                            val interpretedExpected = expected.resolveParametricTypes(actualArgumentTypes)
                            checkAssignable(typeAfterCall, interpretedExpected, source, parser)
                        }

                        typeAfterCall
                    }
                    is Variable -> {
                        // Calling a variable needs its type to be an operation type. Any other
                        // type is reported as not callable and yields unresolved.
                        val namedUseType = typeForNamed(namedUsed) ?: unresolved
                        when (namedUseType) {
                            is OperationResolvedType -> {
                                val associations = associateArguments(namedUseType.parameters, node.arguments)
                                // For incomplete operation types, pairs made of an argument with
                                // no matching parameter are dropped before checking, so extra
                                // arguments raise no error.
                                val actualAssociationToCheck = if (!namedUseType.incomplete) {
                                    associations
                                } else {
                                    //Arguments without a matching parameter are not checked for incomplete operations
                                    associations.filter { !(it.first == null && it.second != null) }
                                }
                                checkArgumentAssociation(actualAssociationToCheck, namedUseType.argumentTypes, node.partial, parser, source)
                                // A partial call on an operation value gives the operation type
                                // left over after the bound pairs. A full call gives the stored
                                // return type.
                                val typeAfterCall = if (node.partial) namedUseType.partialTypeAfterCall(emptyMap(), associations.filterBothNotNull()) else namedUseType.returnType
                                checkAssignable(typeAfterCall, expected, source, parser)
                                typeAfterCall
                            }
                            else -> {
                                //Can be a mixed in structure field or define in function type
                                parser.addError(ParsingError(node.name.position, node.name.endPosition, "Variable '${node.name.shortenText()}' of type '${namedUseType.label}' can't be called", Severity.Severe, "Type"))
                                unresolved
                            }
                        }
                    }
                    else -> unresolved
                }
            } else {
                // A type name used as a value is an error, except for the text "this". The
                // reference is still typed and checked against expected afterwards.
                if (node.shortenText() != "this" && namedUsed is TypeDeclaration) {
                    parser.addError(ParsingError(node.name.position, node.name.endPosition, "Can't reference a type as value", Severity.Severe, "Type"))
                }
                // A name that cannot be resolved, or that has no type, is typed as unresolved
                // before the assignability check.
                val actualNamedUseType = typeForNamed(namedUsed) ?: unresolved
                checkAssignable(actualNamedUseType, expected, source, parser)
                actualNamedUseType
            }
        }
        is UnaryExpression -> {
            //Expression use unary expression |>!!a<|
            when (node.operator.shortenText()) {
                "-" -> {
                    // The operand of unary minus is first checked against nullable Any and then
                    // must admit a number type. The operand's own type is returned, so negating a
                    // Real stays Real.
                    val actual = verifyExpressionType(node.expression, nullableAnyResolvedType, parser, source)
                    actual.also { checkIsNumberType(it, node.expression, parser) }
                }
                "not" -> {
                    // The operand of "not" must be Boolean, and its checked type is the result.
                    verifyExpressionType(node.expression, booleanResolvedType, parser, source)
                }
                "!!" -> {
                    //force non-null, need to specify nullable expected and return non-null value
                    val expectedForExpression = expected.newNullable(true) //here nullable to keep source nullable cause of unsafe operator add no error
                    val actual = verifyExpressionType(node.expression, expectedForExpression, parser, source)
                    if (!actual.nullable) {
                        parser.addError(ParsingError(node.operator.position, node.operator.endPosition, "Unsafe call (${node.operator.shortenText()}) isn't necessary on non-nullable expression", Severity.Warning, "Type"))
                    }
                    // Whatever the operand's type, "!!" returns its non-null version.
                    actual.newNullable(false)
                }
                else -> unresolved
            }
        }
        is BinaryExpression -> {
            //Expression use binary expression |>a + b<|
            verifyBinaryExpressionType(node, expected, parser)
        }
        is CastExpression -> {
            //Expression use cast expression |>a as SpecificType<|
            //Expression use cast expression |>a is AnyType<|
            when (node.operator.keyword as Mpt) {
                // Both "is" and the assignable-to test accept an operand of any type and always
                // yield Boolean.
                Mpt.Is,
                Mpt.AssignableTo -> {
                    verifyExpressionType(node.expression, nullableAnyResolvedType, parser)
                    booleanResolvedType
                }
                Mpt.As -> {
                    // For "as" the target type itself must fit expected. The operand is then
                    // checked against nullable Any only. A warning is added when the target type
                    // is not assignable to the operand's type, meaning the cast cannot succeed;
                    // the result is the target type.
                    val typeForCast = typeForTypeExpression(node.type)
                    checkAssignable(typeForCast, expected, source, parser)
                    //NON-NULL The as will be an instance of the given type so it can't be null just need to verify if the type is compatible with type after as
                    val actualExpressionType = verifyExpressionType(node.expression, nullableAnyResolvedType, parser)
                    if (!typeForCast.assignableTo(actualExpressionType)) {
                        parser.addError(ParsingError(source.position, source.endPosition, "Type '${actualExpressionType.label}' is incompatible with '${typeForCast.label}'", Severity.Warning, "Type"))
                    }
                    typeForCast
                }
                else -> unresolved
            }
        }
        is IfExpression -> {
            //Expression use if expression |>if true then '' else ''<|
            verifyExpressionType(node.condition, booleanResolvedType, parser, source)
            //Verification of then and otherwise part
            val thenType = (node.then.statements.lastOrNull() as? ExpressionStatement)?.let { verifyExpressionType(it.expression, expected, parser) } ?: nothingResolvedType
            // With an else branch the result is the common type of both branches. Without one it
            // is the then type made nullable, so "if c then 1" yields Int?.
            val typeAfterIf = node.otherwise?.let {
                val otherwiseType = (it.statements.lastOrNull() as? ExpressionStatement)?.let { verifyExpressionType(it.expression, expected, parser) } ?: nothingResolvedType
                thenType.commonTypeWith(otherwiseType)
            } ?: thenType.newNullable(true) //If not else statement to only one type is returned so it should be nullable thenType or null

            // nothingResolvedType as expected means no value is expected, so the final
            // assignability check is skipped and the if's own type is returned.
            if (expected != nothingResolvedType) {
                //If there is no expected type return the if expression type
                checkAssignable(typeAfterIf, expected, node, parser)
            }
            typeAfterIf
        }
        is WhenExpression -> {
            //Expression use when expression |>when(a) { true -> a else -> a }<|
            val isAlwaysMatched = node.cases.any { it.condition == null }
            //Every expression type must be assignable to expected type but one must be assignable to the others
            val typeAfterWhen = node.cases.fold(null as ResolvedType?) { type, case ->
                case.condition?.let { verifyExpressionType(it, booleanResolvedType, parser, source) }
                // Each case's last expression statement is checked against expected and merged
                // into the running common type. Cases without one add nothing, and a when with no
                // typed case gives nothingResolvedType. For example, two Int cases and no else
                // give Int?.
                val caseExpressionType = (case.then.statements.lastOrNull() as? ExpressionStatement)?.let { verifyExpressionType(it.expression, expected, parser) }
                type?.let {
                    caseExpressionType?.let { type.commonTypeWith(it) } ?: type
                } ?: caseExpressionType
            }?.newNullable(!isAlwaysMatched) ?: nothingResolvedType

            // As for if, the assignability check runs only when a real expected type is given.
            if (expected != nothingResolvedType) {
                //If there is no expected return the expression type
                checkAssignable(typeAfterWhen, expected, node, parser)
            }
            typeAfterWhen
        }
        is ForExpression -> {
            //Expression use for expression for(a in 0..20) a else <[false, true]>
            node.range?.also {
                verifyExpressionType(node.expression, intResolvedType, parser)
                verifyExpressionType(it, intResolvedType, parser)
            } ?: run {
                //Must be a list
                verifyExpressionType(node.expression, nullableNullableAnyListResolvedType, parser)
            }

            // The last loop statement is the element expression. It is checked against expected's
            // "Element" argument, or against its own inferred type when expected has none; a loop
            // with no final expression gives nothing elements.
            val typeAfterFor = (node.loop.lastOrNull() as? ExpressionStatement)?.let {
                //Here expected type is type call argument Element
                verifyExpressionType(it.expression, expected.argumentTypes["Element"] ?: inferTypeForExpression(it.expression), parser)
            } ?: nothingResolvedType

            // The loop yields a list of its element type. For example, a loop whose element is x *
            // 2 under expected List<Int> checks x * 2 against Int and yields List<Int>.
            val resultListType = listResolvedType(typeAfterFor)
            if (expected != nothingResolvedType) {
                //If there is no expected type return the for expression type
                checkAssignable(resultListType, expected, node, parser)
            }
            resultListType
        }
        is StringLiteral -> {
            // Enum expectation is tested before regex and plain string. A string literal must then
            // be one of the enum's literals, and the result is the enum type, even when the
            // literal was reported invalid.
            if (expected is EnumResolvedType) {
                if (expected.literals.none { it == node.value }) {
                    parser.addError(ParsingError(node.position, node.endPosition, "Literal '${node.value}' isn't a valid ${expected.label}", Severity.Severe, "Type"))
                }
                expected
            } else if (expected.assignableTo(nullableRegexResolvedType)) {
                // When expected accepts a nullable Regex, the literal is compiled with Kotlin's
                // Regex. A pattern that fails to compile only adds a warning carrying the
                // exception message, and the result is still the Regex type.
                try {
                    Regex(node.value)
                } catch (t: Throwable) {
                    parser.addError(ParsingError(node.position, node.endPosition, "Invalid regular expression: ${t.message ?: ""}", Severity.Warning, "Type"))
                }
                regexResolvedType
            } else {
                // A string literal is reported only when String cannot be assigned to expected and
                // expected cannot be assigned to nullable String, so expected types narrower than
                // String still pass here.
                if (!stringResolvedType.assignableTo(expected) && !expected.assignableTo(nullableStringResolvedType)) {
                    //String that can be nullable if expected type ReGex? can be a simple string literal that is assignable.
                    //The compiler can't know if the given string can be compatible with a regex so this is checked only at runtime
                    addExpectedTypeError(stringResolvedType, expected, source, parser)
                }
                stringResolvedType
            }
        }
        is IntLiteral -> {
            // Int and Real literals yield their own type after an assignability check against
            // expected.
            checkAssignable(intResolvedType, expected, source, parser)
            intResolvedType
        }
        is RealLiteral -> {
            checkAssignable(realResolvedType, expected, source, parser)
            realResolvedType
        }
        is NullLiteral -> {
            // null may only go where expected is nullable. nothingResolvedType is returned as the
            // type of the null literal.
            if (!expected.nullable) {
                //Null can only be assign to nullable type
                parser.addError(ParsingError(node.position, node.endPosition, "Null can't be a value of non-null type ${expected.label}", Severity.Severe, "Type"))
            }
            nothingResolvedType
        }
        is BooleanLiteral -> {
            checkAssignable(booleanResolvedType, expected, source, parser)
            booleanResolvedType
        }
        is StructuredLiteral -> {
            when {
                // A literal with an explicit type name is typed from that declaration. Type
                // arguments are taken from the reference or inferred from expected when the name
                // resolves to a TypeDeclaration; otherwise an empty map is used.
                node.type != null -> {
                    //For structured type user type instantiate
                    val namedUsed = namedForReference(node.type.type)?.node as? Named
                    val argumentTypes = if (namedUsed is TypeDeclaration) {
                        typeReferenceArgumentTypes(node.type, namedUsed, expected, parser) ?: emptyMap()
                    } else {
                        null
                    } ?: emptyMap()
                    // The declared type has its type parameters replaced. When it is a structure,
                    // the literal's elements are paired with all its fields (mixed-in ones
                    // included) and checked like arguments, and errors are reported at the
                    // literal.
                    val declaredType = typeForTypeExpression(node.type).resolveParametricTypes(argumentTypes)
                    if (declaredType is StructuredResolvedType) {
                        val argumentAssociations = associateArguments(declaredType.allFields, node.value)
                        checkArgumentAssociation(argumentAssociations, argumentTypes, false, parser, node)
                    }
                    // The declared type must also fit expected, and the declared type is returned
                    // either way.
                    checkAssignable(declaredType, expected, node, parser)
                    declaredType
                }
                else -> {
                    //If empty value can be either structured type either list or map
                    //Anonymous type instantiation
                    when {
                        //Check if type is assignable with any structure, don't accept Int for anonymous instantiation only structure are allowed
                        node.value.isEmpty() -> {
                            when {
                                // An empty anonymous literal takes its type from expected. For a
                                // structure, the type is registered and each field without a
                                // default is reported missing. For a list or map, the type is only
                                // registered. Anything else is an error, and expected is returned
                                // in every case.
                                expected is StructuredResolvedType -> {
                                    registerTypeForEmptyStructuredLiteral(node, expected)
                                    addErrorIfNoDefault(expected.allFields, parser, source)
                                }
                                expected.assignableTo(nullableNullableAnyCollectionResolvedType) -> {
                                    registerTypeForEmptyStructuredLiteral(node, expected)
                                }
                                else -> addExpectedTypeError(expected.label, "a structure, a list or a map", source, parser)
                            }
                            expected
                        }
                        //Check if type is list with a representable type at least
                        node.value.all { it is ListElementLiteral } -> {
                            // A list literal is allowed where exactly the standard Any type or
                            // some list type is expected. Otherwise the literal's inferred type is
                            // reported against expected.
                            if (!(expected is StandardResolvedType && expected.type == anyStandardType) && !expected.assignableTo(nullableNullableAnyListResolvedType)) {
                                val inferredType = inferTypeForExpression(node)
                                addExpectedTypeError(inferredType, expected, source, parser)
                            }
                            // The element type comes from expected's "Element" argument, or Any
                            // when expected has none, as for a plain Any.
                            val expectedElementType = expected.argumentTypes["Element"] ?: anyResolvedType
                            val actualArgumentTypes = (node.value.filterIsInstance<ListElementLiteral>().map {
                                val inferredExpressionType = inferTypeForExpression(it.expression)
                                //If expected is nullable allow star to be used for any nullable list
                                val expectedForElement = when {
                                    it.unfold == null -> expectedElementType
                                    inferredExpressionType.assignableTo(nullableNullableAnyListResolvedType) -> expected.newNullable(true)
                                    else -> expectedElementType.newNullable(true)
                                }
                                val type = verifyExpressionType(it.expression, expectedForElement, parser)
                                //Star operations give the element type of the unfolded list
                                if (it.unfold != null) {
                                    type.argumentTypes["Element"] ?: expectedElementType
                                } else {
                                    //Else if not star operation returns expression type (it can be either type or list of type)
                                    type
                                }
                            })
                            // The fold merges the element types pairwise with commonTypeWith. This
                            // list is never empty here, because empty literals are handled above,
                            // so the merge always has a start value.
                            val commonElementType = actualArgumentTypes.fold(null) { a: ResolvedType?, c -> a?.commonTypeWith(c) ?: c }
                            // The resulting list's element type is the expected element type made
                            // as specific as the merged actual type allows, through
                            // mostSpecialized.
                            listResolvedType(expectedElementType.mostSpecialized(commonElementType ?: expectedElementType))
                        }
                        //Check if type is a map with a representable type at least
                        node.value.all { it is MapElementLiteral } -> {
                            // A map literal needs exactly Any or some map type as expected. Each
                            // entry's value is checked against expected's "Element" argument, or
                            // Any, and the result is a map of the values' common type.
                            if (!(expected is StandardResolvedType && expected.type == anyStandardType) && !expected.assignableTo(nullableNullableAnyMapResolvedType)) {
                                addExpectedTypeError(nullableAnyMapResolvedType, expected, source, parser)
                            }
                            val expectedType = expected.argumentTypes["Element"] ?: anyResolvedType
                            val actualArgumentTypes = (node.value.map {
                                verifyExpressionType(it.expression, expectedType, parser)
                            })
                            val commonElementType = actualArgumentTypes.fold(null) { a: ResolvedType?, c -> a?.commonTypeWith(c) ?: c }
                            mapResolvedType(commonElementType ?: expectedType)
                        }
                        //Anonymous type instantiation
                        node.value.all { it is FieldLiteral } -> {
                            // Each named field is looked up among all fields of the expected
                            // structure, mixed-in ones included. A known field registers its
                            // source, is marked as given and has its value checked against the
                            // field's type. An unknown field gets only an Information-level note.
                            if (expected is StructuredResolvedType) {
                                val alreadyFoundFields = mutableSetOf<TypeWithName>()
                                node.value.filterIsInstance<FieldLiteral>().forEach { field ->
                                    val fieldName = field.name.name()
                                    val foundField = expected.allFields.firstOrNull { it.name == fieldName }
                                    val foundFieldType = foundField?.type
                                    if (foundField != null && foundFieldType != null) {
                                        (foundField.source as? FieldOrParameter)?.also { registerFieldSource(field, it) }
                                        alreadyFoundFields.add(foundField)
                                        verifyExpressionType(field.expression, foundFieldType, parser)
                                    } else {
                                        parser.addError(ParsingError(field.position, field.endPosition, "Field '${fieldName}' is not expected", Severity.Information, "Type"))
                                    }
                                }
                                // Fields left unset that have no default are reported missing. For
                                // a structure with fields a and b, where b has no default, the
                                // literal with only a gives one error for b.
                                addErrorIfNoDefault(expected.allFields.minus(alreadyFoundFields), parser, node)
                            } else {
                                // When no structure is expected, the literal's inferred anonymous
                                // type is checked against expected instead, and expected is still
                                // returned.
                                val actualType = inferTypeForExpression(node)
                                checkAssignable(actualType, expected, source, parser)
                            }

                            expected
                        }
                        else -> {
                            //Mixed kinds of structured elements
                            val firstElementClass = node.value.first().javaClass
                            node.value.filter { it.javaClass != firstElementClass }.forEach {
                                parser.addError(ParsingError(it.position, it.endPosition, "Incompatible structured element", Severity.Severe, "Type"))
                            }

                            unresolved
                        }
                    }
                }
            }
        }
    }
}

/**
 * Only the first matching rule reports. A nullable receiver without a safe call is an error.
 * Otherwise, a non-null expected value is an error when the access is an index access or the
 * receiver is nullable. A safe call on a non-null receiver gets only a warning.
 */
private fun checkSafeCall(actual: ResolvedType, expected: ResolvedType, node: AccessNode, parser: MptParser) {
    if (actual.nullable && !node.isSafeCall) {
        parser.addError(ParsingError(node.access.position, node.access.endPosition, "Only safe calls (${node.safeCall}) are allowed on nullable access", Severity.Severe, "Type"))
    } else if (!expected.nullable && (node is IndexAccess || actual.nullable)) {
        parser.addError(ParsingError(node.position, node.endPosition, "Null can't be a value of non-null type ${expected.label}", Severity.Severe, "Type"))
    } else if (!actual.nullable && node.isSafeCall) {
        parser.addError(ParsingError(node.access.position, node.access.endPosition, "Safe call (${node.safeCall}) isn't necessary on non-nullable access", Severity.Warning, "Type"))
    }
}

/**
 * Infer the generic type of types if resolved is valid type for inferred.
 */
fun inferGenericType(inferred: ResolvedType, resolved: ResolvedType, result: MutableMap<String, ResolvedType>) {
    // Matches inferred against the pattern resolved and records what each type parameter in the
    // pattern stands for. Type arguments with the same id on both sides are matched first. For
    // example, pattern List<T> against List<Int> pairs their Element arguments, so T maps to Int.
    resolved.argumentTypes.forEach { (id, type) ->
        inferred.argumentTypes[id]?.also { insideType ->
            inferGenericType(insideType, type, result)
        }
    }
    // Recursive types are unwrapped to what they resolve to, on either side, before any further
    // matching.
    if (inferred is RecursiveResolvedType) {
        //Dereference recursive type to unwrap more easily
        inferGenericType(inferred.resolved, resolved, result)
    } else if (resolved is RecursiveResolvedType) {
        inferGenericType(inferred, resolved.resolved, result)
    } else if (resolved is ParametricResolvedType) {
        // A type parameter is recorded as the non-null form of the inferred type. A second
        // sighting is merged into the first through commonTypeWith, using the new type if that
        // gives null. An entry that is itself a type parameter is never replaced.
        val transformed = inferred.newNullable(false)
        if (result[resolved.id] !is ParametricResolvedType) {
            //Do not replace a type already registered as parametric
            result[resolved.id] = result[resolved.id]?.let { it.commonTypeWith(transformed) ?: transformed } ?: transformed
        }
    } else if (resolved is StructuredResolvedType && inferred is StructuredResolvedType) {
        // Structure fields and operation parameters are paired by position, and zip stops at the
        // shorter list, so extra fields or parameters are ignored. Operations also match their
        // return types.
        resolved.allFields.zip(inferred.allFields).forEach { (r, i) ->
            inferGenericType(i.type, r.type, result)
        }
    } else if (resolved is OperationResolvedType && inferred is OperationResolvedType) {
        resolved.parameters.zip(inferred.parameters).forEach { (r, i) ->
            inferGenericType(i.type, r.type, result)
        }
        inferGenericType(inferred.returnType, resolved.returnType, result)
    }
}

/**
 * Resolve the types of the type parameters of [declaration] for [call], inferring them from the arguments and [expected] when none are given
 */
fun MptParserContext.operationCallArgumentTypes(call: ReferenceUse, declaration: OperationDeclaration, argumentAssociations: List<Pair<TypeWithName?, Argument?>>, expected: ResolvedType, parser: MptParser? = null): Map<String, ResolvedType> {
    // There are four cases. With no type parameters and no type arguments the map is empty. Equal
    // counts pair parameters with arguments by position. No explicit arguments means inference.
    // Any other count mismatch reports the difference and returns an empty map.
    return when {
        declaration.typeParameters.isEmpty() && call.typeArguments.isEmpty() -> emptyMap()
        declaration.typeParameters.size == call.typeArguments.size -> {
            declaration.typeParameters.zip(call.typeArguments).associate { (p, a) ->
                p.name.name() to typeForTypeExpression(a)
            }
        }
        call.typeArguments.isEmpty() -> buildMap {
            //Try to infer types
            //Infer all parametric types
            for ((parameter, argument) in argumentAssociations) {
                if (parameter != null && argument != null) {
                    // Each argument that has a parameter is inferred on its own and matched
                    // against that parameter's declared type, filling this map.
                    val expressionType = inferTypeForExpression(argument.expression)
                    inferGenericType(expressionType, parameter.type, this)
                }
            }
            //Infer from return type too
            inferGenericType(expected, typeForTypeExpression(declaration.returnType), this)
            // Fewer inferred entries than declared type parameters is reported only when a parser
            // is given. Calls without a parser just get the partial map.
            if (parser != null && (size < declaration.typeParameters.size)) {
                //Some type parameters are missing
                parser.addError(ParsingError(call.name.position, call.name.endPosition, "Can't infer parametric types please specify needed types", Severity.Severe, "Type"))
            }
        }
        else -> {
            // Missing type arguments are reported once per missing parameter, and extra ones once
            // per surplus argument, each only when a parser is given.
            if (parser != null && (call.typeArguments.size < declaration.typeParameters.size)) {
                //Some type parameters are missing
                declaration.typeParameters.drop(call.typeArguments.size).forEach { missingParameter ->
                    parser.addError(ParsingError(call.name.position, call.name.endPosition, "Type argument '${missingParameter.shortenText()}' is missing", Severity.Severe, "Type"))
                }
            } else if (parser != null && declaration.typeParameters.size < call.typeArguments.size) {
                //Too much type parameters are given
                call.typeArguments.drop(declaration.typeParameters.size).forEach { expectedButNotFoundParameter ->
                    parser.addError(ParsingError(expectedButNotFoundParameter.position, expectedButNotFoundParameter.endPosition, "Type argument '${expectedButNotFoundParameter.shortenText()}' is not expected", Severity.Severe, "Type"))
                }
            }
            emptyMap()
        }
    }
}

/**
 * Calculate resolved type for type arguments of a type reference.
 */
fun MptParserContext.typeReferenceArgumentTypes(reference: TypeReference, declaration: TypeDeclaration, expected: ResolvedType, parser: MptParser? = null): Map<String, ResolvedType> {
    // With equal counts, zero included, arguments pair with parameters by position. With no
    // arguments on a generic type they are inferred by matching expected against the reference's
    // own type; a mismatch in count reports the difference and yields an empty map.
    return when {
        declaration.typeParameters.size == reference.typeArguments.size -> {
            declaration.typeParameters.zip(reference.typeArguments).associate { (p, a) ->
                p.name.name() to typeForTypeExpression(a)
            }
        }
        reference.typeArguments.isEmpty() -> buildMap {
            //Try to infer types from the expected type
            inferGenericType(expected, typeForTypeExpression(reference), this)
            // As for operation calls, an incomplete inference is reported only when a parser is
            // given.
            if (parser != null && (size < declaration.typeParameters.size)) {
                //Some type parameters are missing
                parser.addError(ParsingError(reference.position, reference.endPosition, "Can't infer parametric types please specify needed types", Severity.Severe, "Type"))
            }
        }
        else -> {
            if (parser != null && reference.typeArguments.size < declaration.typeParameters.size) {
                //Some type parameters are missing
                declaration.typeParameters.drop(reference.typeArguments.size).forEach { missingParameter ->
                    parser.addError(ParsingError(reference.position, reference.endPosition, "Type argument '${missingParameter.shortenText()}' is missing", Severity.Severe, "Type"))
                }
            } else if (parser != null && declaration.typeParameters.size < reference.typeArguments.size) {
                //Too much type parameters are given
                reference.typeArguments.drop(declaration.typeParameters.size).forEach { expectedButNotFoundParameter ->
                    parser.addError(ParsingError(expectedButNotFoundParameter.position, expectedButNotFoundParameter.endPosition, "Type argument '${expectedButNotFoundParameter.shortenText()}' is not expected", Severity.Severe, "Type"))
                }
            }
            emptyMap()
        }
    }
}

private fun MptParserContext.verifyTypeReference(node: TypeReference, parser: MptParser) {
    // The reference must resolve to a type. When it names a user type declared as a constrained
    // type, its constrain parameters decide which of the rules below applies.
    val constrainedType = resolveReferenceAsType(node.type)
    if (constrainedType != null) {
        val declarationType = ((constrainedType as? UserTypeDeclaration)?.type as? ConstrainedType)
        if (declarationType != null && node.isConstrainCall) {
            // A constrain call on a constrained type is checked like an operation call, with the
            // constrain arguments paired to the constrained type's parameters and no type
            // arguments.
            val associations = associateParametersAndArguments(declarationType.parameters, node.constrainArguments)
            checkArgumentAssociation(associations, emptyMap(), false, parser, node)
        } else {
            // A constrained type that has parameters but is used without a constrain call is an
            // error. A constrain call on a type that is not a constrained type is also an error.
            if (declarationType != null && declarationType.parameters.isNotEmpty()) {
                //Given type is constrained type instantiation so constrain parameters need to be given
                parser.addError(ParsingError(node.position, node.endPosition, "Constrained type instantiation has no parameter given", Severity.Severe, "Type"))
            }
            if (node.isConstrainCall) {
                parser.addError(ParsingError(node.position, node.endPosition, "Type instantiation with constrain parameters doesn't instantiate constrained type", Severity.Severe, "Type"))
            }
        }
    } else {
        // A reference that resolves to nothing is reported as not naming a type.
        parser.addError(ParsingError(node.position, node.endPosition, "'${node.shortenText()}' doesn't reference a type", Severity.Severe, "Type"))
    }
}

/**
 * Walks indices up to the larger of the two counts. Extra arguments are reported at the argument
 * and missing ones at node. Only paired positions get resolved, with an empty type-argument map,
 * and are stored by parameter name; for example, 2 parameters and 3 arguments store two entries
 * and report the third.
 */
fun MptParserContext.checkTypeParameters(parametricDeclaration: ParametricDeclaration, typeArguments: List<TypeReference>, node: TreeNode, parser: MptParser): Map<String, ResolvedType> {
    return buildMap {
        //Check if all type parameter are given type and no other more is used
        val parametersIterator = parametricDeclaration.typeParameters
        repeat(max(parametersIterator.size, typeArguments.size)) { i ->
            val typeParameter = parametersIterator.getOrNull(i)
            val typeArgument = typeArguments.getOrNull(i)
            if (typeParameter == null && typeArgument != null) {
                parser.addError(ParsingError(typeArgument.position, typeArgument.endPosition, "Too many type arguments", Severity.Severe, "Type"))
            } else {
                if (typeParameter != null && typeArgument == null) {
                    parser.addError(ParsingError(node.position, node.endPosition, "No type argument provided for parameter '${typeParameter.name.name()}'", Severity.Severe, "Type"))
                } else if (typeParameter != null && typeArgument != null) {
                    val type = resolveTypeReference(typeArgument, emptyMap())
                    this[typeParameter.name.name()] = type
                }
            }
        }
    }
}

/**
 * Verify binary expression type according to its operator.
 */
private fun MptParserContext.verifyBinaryExpressionType(node: AbstractBinaryExpression, expected: ResolvedType, parser: MptParser): ResolvedType {
    // The operator text picks the rule. Each compound assignment operator shares the rule of its
    // plain operator. Unknown operators yield unresolved without an error.
    return when (node.operator.content) {
        "=" -> {
            // For plain assignment only the right side is checked against the target's type, and
            // its type is the result.
            verifyExpressionType(node.right, expected, parser)
        }
        "+", "+=" -> {
            verifyPlusExpressionType(expected, node, parser)
        }
        "-", "-=" -> {
            verifyMinusExpressionType(expected, node, parser)
        }
        "*", "*=",
        "/", "/=",
        "%", "%=" -> {
            checkBinaryCalculusOperator(expected, parser, node)
        }
        "<", "<=",
        ">", ">=" -> {
            // Comparisons require Boolean to fit expected and a number on each side, and always
            // yield Boolean.
            checkAssignable(booleanResolvedType, expected, node, parser)
            verifyExpressionType(node.left, numberResolvedType, parser, node.left)
            verifyExpressionType(node.right, numberResolvedType, parser, node.right)

            booleanResolvedType
        }
        "==", "!=" -> {
            // Equality always yields Boolean. It warns when the two sides' types are unrelated in
            // both directions, both as written and with nullability removed; for example, Int ==
            // String warns. When both sides are nullable there is no warning, since both could be
            // null.
            checkAssignable(booleanResolvedType, expected, node, parser)
            val leftType = inferTypeForExpression(node.left)
            val rightType = inferTypeForExpression(node.right)
            if ((!leftType.nullable || !rightType.nullable) //If both type are nullable then no need to check if common type
                && !leftType.assignableAtLeastOneWay(rightType) //If right type isn't assignable to left or reverse this will never be equals
                && !leftType.newNullable(false).assignableAtLeastOneWay(rightType.newNullable(false))
            ) {
                parser.addError(ParsingError(node.operator.position, node.operator.endPosition, "Types are incompatible equality will never be true ('${leftType.label}' and '${rightType.label}')", Severity.Warning, "Type"))
            }
            booleanResolvedType
        }
        "?:" -> {
            // The left side of "?:" may be nullable, and the right side must fit expected. The
            // result is their common type, nullable only when the right side is nullable, so a ?:
            // 0 with a: Int? yields a non-null type.
            val leftType = verifyExpressionType(node.left, expected.newNullable(true), parser, node.left)
            val rightType = verifyExpressionType(node.right, expected, parser, node.right)

            leftType.commonTypeWith(rightType).newNullable(rightType.nullable)
        }
        "and" -> {
            // Both operands of "and" and "or" must be Boolean, and Boolean must fit expected.
            verifyExpressionType(node.left, booleanResolvedType, parser, node.left)
            verifyExpressionType(node.right, booleanResolvedType, parser, node.right)

            checkAssignable(booleanResolvedType, expected, node, parser)
            booleanResolvedType
        }
        "or" -> {
            verifyExpressionType(node.left, booleanResolvedType, parser, node.left)
            verifyExpressionType(node.right, booleanResolvedType, parser, node.right)

            checkAssignable(booleanResolvedType, expected, node, parser)
            booleanResolvedType
        }
        else -> unresolved
    }
}

fun MptParserContext.verifyPlusExpressionType(expected: ResolvedType, node: AbstractBinaryExpression, parser: MptParser): ResolvedType {
    // The branches are tried in order: Any, then String, list, map, and finally numbers. The Any
    // branch re-checks the whole expression with the left side's inferred type as expected. Since
    // that type is never exactly Any, this re-check cannot come back to this branch.
    return when {
        expected is StandardResolvedType && expected.type == anyStandardType -> {
            //Any is expected so the left side type is used as expected type
            val expressionType = inferTypeForExpression(node.left)
            // A left side that is itself Any gives no type to check against, so the expression is
            // left unchecked and unresolved.
            if (expressionType is StandardResolvedType && expressionType.type == anyStandardType) {
                //If left side is any type could be anything so no verification
                unresolved
            } else {
                verifyBinaryExpressionType(node, expressionType, parser)
            }
        }
        expected.assignableTo(nullableStringResolvedType) -> {
            //Addition of string, so append anything
            val leftType = verifyExpressionType(node.left, stringResolvedType, parser, node.left)
            val rightType = verifyExpressionType(node.right, stringResolvedType, parser, node.right)

            val typeAfterAddition = leftType.mostSpecialized(rightType)

            checkAssignable(typeAfterAddition, expected, node, parser)
            typeAfterAddition
        }
        expected.assignableTo(nullableAnyListResolvedType) -> {
            //Addition of list, so append anything
            val elementType = expected.argumentTypes["Element"] ?: unresolved
            val actualType = listResolvedType(elementType)
            verifyExpressionType(node.left, actualType, parser, node.left)
            //Element can be added with their list type or as element type
            val rightType = inferTypeForExpression(node.right)
            if (rightType.assignableTo(nullableAnyListResolvedType)) {
                verifyExpressionType(node.right, actualType, parser, node.right)
            } else {
                verifyExpressionType(node.right, elementType, parser, node.right)
            }
            actualType
        }
        expected.assignableTo(nullableAnyMapResolvedType) -> {
            //Addition of map, in that case same type on both side
            val elementType = expected.argumentTypes["Element"] ?: unresolved
            val actualType = mapResolvedType(elementType)
            verifyExpressionType(node.left, actualType, parser, node.left)
            verifyExpressionType(node.right, actualType, parser, node.right)

            actualType
        }
        //Addition of numeric type
        else -> checkBinaryCalculusOperator(expected, parser, node)
    }
}

/**
 * Subtraction mirrors addition for lists and maps, except that both sides must be the list or map
 * type. In those branches the result is the type returned by checking the right side. Everything
 * else goes to the numeric rules.
 */
fun MptParserContext.verifyMinusExpressionType(expected: ResolvedType, node: AbstractBinaryExpression, parser: MptParser): ResolvedType {
    return if (expected.assignableTo(nullableAnyListResolvedType)) {
        //Subtraction of list, same type on both side
        val elementType = expected.argumentTypes["Element"] ?: unresolved
        val actualType = listResolvedType(elementType)
        verifyExpressionType(node.left, actualType, parser, node.left)
        verifyExpressionType(node.right, actualType, parser, node.right)
    } else if (expected.assignableTo(nullableAnyMapResolvedType)) {
        //Subtraction of map, in that case same type on both side
        val elementType = expected.argumentTypes["Element"] ?: unresolved
        val actualType = mapResolvedType(elementType)
        verifyExpressionType(node.left, actualType, parser, node.left)
        verifyExpressionType(node.right, actualType, parser, node.right)
    } else {
        //Subtraction of numeric type
        checkBinaryCalculusOperator(expected, parser, node)
    }
}

/**
 * expected must admit a number, and both sides are checked against expected itself. The result is
 * Long if either side fits Long, else Real if either fits Real, else Int. Long is tested first, so
 * a Long side and a Real side give Long.
 */
private fun MptParserContext.checkBinaryCalculusOperator(expected: ResolvedType, parser: MptParser, node: AbstractBinaryExpression): ResolvedType {
    checkIsNumberType(expected, node, parser)
    val leftType = verifyExpressionType(node.left, expected, parser, node.left)
    val rightType = verifyExpressionType(node.right, expected, parser, node.right)
    return if (leftType.assignableTo(longResolvedType) || rightType.assignableTo(longResolvedType)) {
        longResolvedType
    } else if (leftType.assignableTo(realResolvedType) || rightType.assignableTo(realResolvedType)) {
        realResolvedType
    } else {
        intResolvedType
    }
}

/**
 * A type passes when Int, Real or Long can be assigned to it. For example, Boolean accepts none of
 * them and is reported as not a number type.
 */
private fun checkIsNumberType(type: ResolvedType, node: TreeNode, parser: MptParser) {
    if (!intResolvedType.assignableTo(type) && !realResolvedType.assignableTo(type) && !longResolvedType.assignableTo(type)) {
        addExpectedTypeError("number type", type.label, node, parser)
    }
}

/**
 * Each field with no default yields one Severe error, and all of them are placed over the same
 * source expression.
 */
private fun addErrorIfNoDefault(fields: List<TypeWithName>, parser: MptParser, source: Expression) {
    fields.filter { it.default == null }.forEach {
        parser.addError(ParsingError(source.position, source.endPosition, "Field '${it.name}: ${it.type.label}' is missing", Severity.Severe, "Type"))
    }
}
