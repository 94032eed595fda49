package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.operationStructuredResolvedType
import com.sellefen.mpt.model.parser.AssociableArgument
import com.sellefen.mpt.model.parser.Expression
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.Statements
import com.sellefen.mpt.model.walk
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode

/**
 * Check the types for arguments at an 'argument association' compared with argument resolved types argumentTypes
 * @param associations : list of arguments and parameters from the various associations
 * @param argumentTypes : map of resolved type, parametric type name to resolved type (typically argument resolved types)
 * @param partial : true if it's acceptable not to have value for all parameters
 * @param parser : error related to non-compatible type registered here
 * @param source : source of this association, to fix line number of error
 */
fun MptParserContext.checkArgumentAssociation(associations: List<Pair<TypeWithName?, AssociableArgument?>>,
                                              argumentTypes: Map<String, ResolvedType>,
                                              partial: Boolean, parser: MptParser, source: TreeNode) {
    // A null parameter marks an extra argument, and a null argument marks a parameter left
    // unfilled.
    associations.forEach { (parameter, argument)->
        if (!partial && argument == null && parameter != null && parameter.default == null) {
            parser.addError(ParsingError(source.position, source.endPosition,
                "No argument provided for parameter '${parameter.name}'",
                Severity.Severe, "Type"))
        }
        if (argument != null && parameter == null) {
            parser.addError(ParsingError(argument.position, argument.endPosition,
                "Too many arguments",
                Severity.Severe, "Type"))
        }
        if (argument != null && parameter != null) {
            // Parametric types in the declared parameter type are substituted from argumentTypes
            // before the argument is checked.
            val expected = parameter.type.resolveParametricTypes(argumentTypes)
            verifyExpressionType(argument.expression, expected, parser)
        }
    }
}

fun ResolvedType.assignableAtLeastOneWay(right: ResolvedType): Boolean =
    assignableTo(right) || right.assignableTo(this)

/**
 * Report each call inside expression to an operation not annotated 'mpt::Initialization'.
 */
fun MptParserContext.canBeEvaluatedAtInitialization(prefix: String, expression: Expression, unit: MptParsedUnit) {
    expression.walk { item ->
        if (item is ReferenceUse) {
            // An unresolvable name gives null here and is reported like any non-initialization
            // operation.
            val referenced = parser.namedForReference(item.name)?.node
            // Partial calls are not executed at this point, so they are not reported.
            if (item.isOperationCall && !item.partial) {
                if (referenced !is OperationDeclaration || referenced.findAnnotations(this, "mpt::Initialization").isEmpty()) {
                    unit.parser.addError(ParsingError(item.name.position, item.name.endPosition,
                        "$prefix arguments cannot execute non-initialization operations", Severity.Severe, "Analyze"))
                }
            }
        }
    }
}

/**
 * Report an error of type mismatch.
 * If expected and actual are StructuredResolvedType, report which field cause mismatch
 */
fun addExpectedTypeError(actual: ResolvedType, expected: ResolvedType, source: TreeNode, parser: MptParser,
                         prefix: String = "Type mismatch") {
    // Replace a generated operation structure (basic function type) by a more precise structure
    val resolvedActual = if (actual is OperationResolvedType && expected is StructuredResolvedType) {
        operationStructuredResolvedType
    } else {
        actual
    }
    // The field-by-field report applies only when nullability matches. Otherwise the two labels
    // are reported.
    if (actual.nullable == expected.nullable && resolvedActual is StructuredResolvedType && expected is StructuredResolvedType) {
        expected.allFields.forEach { expectedField ->
            val thisField = resolvedActual.allFields.firstOrNull { it.name == expectedField.name }
            // A field absent from actual is accepted when expected gives it a default.
            if (thisField == null && expectedField.default == null) {
                parser.addError(ParsingError(source.position, source.endPosition,
                    "$prefix: Missing field '${expectedField.name}: ${expectedField.type.label}'",
                    Severity.Severe, "Type"))
            } else if (thisField != null && !thisField.type.assignableTo(expectedField.type)) {
                // This recursion uses the default prefix, not the caller's.
                addExpectedTypeError(thisField.type, expectedField.type, source, parser)
            }
        }
    } else {
        addExpectedTypeError(actual.label, expected.label, source, parser, prefix)
    }
}

fun addExpectedTypeError(actual: String, expected: String, source: TreeNode, parser: MptParser,
                         prefix: String = "Type mismatch") {
    parser.addError(ParsingError(source.position, source.endPosition,
        "$prefix: required '${expected}', found '${actual}'",
        Severity.Severe, "Type"))
}

/**
 * Check that right is assignable to left type. If not, error is recorded.
 * If types are both structured and every field of left has a default, warn when right has fields
 * unknown to left and is not a mixin of left.
 */
fun MptParserContext.checkAssignable(right: ResolvedType, left: ResolvedType, source: TreeNode, parser: MptParser,
                                     prefix: String = "Type mismatch") {
    // An assignability failure gives a Severe error. The structural check below can only warn.
    if (!right.assignableTo(left)) {
        addExpectedTypeError(right, left, source, parser, prefix)
    } else if (right is StructuredResolvedType && left is StructuredResolvedType) {
        val allLeftFields = left.allFields
        // When every left field has a default, almost any structure is assignable. Fields unknown
        // to left then hint at a wrong type, unless right is a mixin of left.
        val emptyIsValid = (allLeftFields.all { it.default != null })
        if (emptyIsValid && right.allFields.any { r -> allLeftFields.none { it.name == r.name } } && !right.isMixin(left)) {
            parser.addError(ParsingError(source.position, source.endPosition,
                "$prefix: ${right.label} is probably not expected type ${left.label}",
                Severity.Warning, "Type"))
        }
    }
}

/**
 * Retrieve the function body inside an OperationDeclaration
 * @receiver : siblings around the statement
 */
fun List<TreeNode>.operationBody(): Statements? =
        ((firstOrNull { it is OperationDeclaration } as OperationDeclaration?)?.body) as? Statements
