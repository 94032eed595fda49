/*
 * Validates each annotation usage during type checking and reports problems as Severe "Type"
 * parsing errors on the unit's parser. verifyAnnotationUsage is the only public entry point: it
 * resolves the referenced annotation, checks its type and value arguments, and then dispatches on
 * the kind of annotated declaration. Each private helper follows the same order. It tests that
 * declaration kind's appliesTo flag, stops at the first failure, then optionally checks the
 * declaration's type against a per-kind constraint type. After dispatch, the entry point also
 * requires the argument expressions to be evaluable at initialization and checks any explicit
 * scope keyword against the annotated declaration.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.associateParametersAndArguments
import com.sellefen.mpt.model.parser.Annotated
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.AnnotationUsage
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Named
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.parser.ParsingError
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.TreeNode

/**
 * Precondition: parents must contain at least one Annotated node. The code treats the entry just
 * before the annotated node as its enclosing node, so parents is read as running from outer to
 * inner.
 */
fun MptParserContext.verifyAnnotationUsage(node: AnnotationUsage, parents: List<TreeNode>, unit: MptParsedUnit) {
    // last() picks the final Annotated entry in parents and throws NoSuchElementException if there
    // is none.
    val applied = parents.filterIsInstance<Annotated>().last()

    // If the reference does not resolve, this whole block is skipped, but the argument and scope
    // checks below still run.
    namedForReference(node.annotation)?.let { declaration ->
        val annotation = declaration.node as Named

        if (annotation is AnnotationDeclaration) {
            // Maps type parameter names to resolved types. Every helper reuses the map to
            // substitute parametric types in both the applied and the constraint type.
            val resolvedTypeArgument = checkTypeParameters(annotation, node.typeArguments, node, unit.parser)

            // Pairs the annotation's declared fields with the usage's arguments, then checks each
            // pair against the resolved type arguments.
            val associatedValues =
                parser.associateParametersAndArguments(annotation.fields, node.arguments)
            checkArgumentAssociation(associatedValues, resolvedTypeArgument, false, unit.parser, node)

            // The when has no else branch, so an Annotated node of any other kind gets no
            // kind-specific check.
            when (applied) {
                is Module -> verifyModuleAnnotationUsage(annotation, applied, node, unit)
                is ConstantDeclaration -> verifyConstantAnnotationUsage(
                    annotation,
                    applied,
                    node,
                    resolvedTypeArgument,
                    unit
                )
                is OperationDeclaration -> verifyOperationAnnotationUsage(
                    annotation,
                    applied,
                    node,
                    resolvedTypeArgument,
                    unit
                )
                is TypeDeclaration -> verifyTypeAnnotationUsage(annotation, applied, node, resolvedTypeArgument, unit)
                is FieldOrParameter -> {
                    // A field or parameter directly nested in an operation is a parameter
                    val index = parents.indexOf(applied)
                    // The entry before the annotated node is its enclosing node; if that is an
                    // operation, the node is a parameter, otherwise a field. This relies on the
                    // annotated node not being the first entry in parents.
                    val isParameter = parents[index - 1] is OperationDeclaration
                    if (isParameter)
                        verifyParameterAnnotationUsage(annotation, applied, node, resolvedTypeArgument, unit)
                    else
                        verifyFieldAnnotationUsage(annotation, applied, node, resolvedTypeArgument, unit)
                }
                is AnnotationDeclaration -> verifyAnnotationAnnotationUsage(
                    annotation,
                    applied,
                    node,
                    resolvedTypeArgument,
                    unit
                )
            }
        } else {
            // Reached when the name resolves to something that is not an annotation, for example a
            // type; the message names the found node's class.
            unit.parser.addError(
                ParsingError(
                    node.position,
                    node.endPosition,
                    "Reference mismatch: required Annotation, found ${annotation::class.simpleName}",
                    Severity.Severe,
                    "Type"
                )
            )
        }
    }

    // Runs for every argument, even when the annotation reference did not resolve.
    for (value in node.arguments) {
        canBeEvaluatedAtInitialization("Annotation", value.expression, unit)
    }

    val scope = node.scope
    // Only the five listed keywords are checked; a missing or unrecognised scope yields true and
    // no error. For example, a "type" scope on a ConstantDeclaration gives false, while
    // "parameter" accepts any FieldOrParameter, fields included.
    val isScopeSound = when (scope?.content) {
        "constant" -> applied is ConstantDeclaration
        "file" -> applied is Module
        "type" -> applied is TypeDeclaration
        "operation" -> applied is OperationDeclaration
        "parameter" -> applied is FieldOrParameter
        else -> true
    }
    // The null test also makes scope non-null for the position values used in the error.
    if (scope != null && !isScopeSound) {
        unit.parser.addError(
            ParsingError(
                scope.position,
                scope.endPosition,
                "Annotation scope is incompatible to applied declaration",
                Severity.Severe,
                "Type"
            )
        )
    }
}

/**
 * Handles an annotation applied to another annotation. A false appliesToAnnotation reports an
 * error and returns early, so the constraint is never checked after a kind mismatch.
 */
private fun MptParserContext.verifyAnnotationAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: AnnotationDeclaration,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToAnnotation) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to annotations",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    // Without an annotationConstrain, allowing the kind is the only requirement.
    val expr = annotation.annotationConstrain ?: return

    // Both sides are substituted with the same type arguments, so a constraint written with a type
    // parameter is compared to the concrete argument given in this usage.
    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    // If no type can be computed for the annotated declaration, the constraint check is skipped
    // silently and no error is reported.
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}

/**
 * Same flow as the annotation case, using appliesToParameter and parameterConstrain. It is reached
 * only for a FieldOrParameter whose enclosing node is an operation.
 */
private fun MptParserContext.verifyParameterAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: FieldOrParameter,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToParameter) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to parameter",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    // A missing parameterConstrain ends the check once the kind is allowed.
    val expr = annotation.parameterConstrain ?: return

    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}

/**
 * Same flow for a FieldOrParameter whose enclosing node is not an operation, using appliesToField
 * and fieldConstrain.
 */
private fun MptParserContext.verifyFieldAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: FieldOrParameter,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToField) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to field",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    val expr = annotation.fieldConstrain ?: return

    // The field's own type is what must be assignable to the constraint type.
    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}


/**
 * Same flow for type declarations, using appliesToType and typeConstrain.
 */
private fun MptParserContext.verifyTypeAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: TypeDeclaration,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToType) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to type",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    val expr = annotation.typeConstrain ?: return

    // typeForNamed supplies the declared type's own type for the assignability check against the
    // constraint.
    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}

/**
 * Same flow for operations, using appliesToOperation and operationConstrain.
 */
private fun MptParserContext.verifyOperationAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: OperationDeclaration,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToOperation) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to operation",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    val expr = annotation.operationConstrain ?: return

    // The operation's type from typeForNamed is compared with the constraint after type-argument
    // substitution.
    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}

/**
 * File-level usage checks only appliesToFile: there is no constraint type and no type-argument
 * substitution, so this helper needs no MptParserContext receiver.
 */
private fun verifyModuleAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: Module,
    node: AnnotationUsage,
    unit: MptParsedUnit
) {
    if (!annotation.appliesToFile) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to file",
                Severity.Severe,
                "Type"
            )
        )
    }
}

/**
 * Same flow for constants, using appliesToConstant and constantConstrain.
 */
private fun MptParserContext.verifyConstantAnnotationUsage(
    annotation: AnnotationDeclaration,
    applied: ConstantDeclaration,
    node: AnnotationUsage,
    resolvedTypeArgument: Map<String, ResolvedType>,
    unit: MptParsedUnit,
) {
    if (!annotation.appliesToConstant) {
        unit.parser.addError(
            ParsingError(
                node.position,
                node.endPosition,
                "Annotation '@${annotation.qualifiedName}' doesn't apply to constant",
                Severity.Severe,
                "Type"
            )
        )
        return
    }

    val expr = annotation.constantConstrain ?: return

    // The constant's type, with type arguments substituted, must be assignable to the constant
    // constraint type.
    val appliedType = typeForNamed(applied)?.resolveParametricTypes(resolvedTypeArgument)
    val expectedType = typeForTypeExpression(expr).resolveParametricTypes(resolvedTypeArgument)
    if (appliedType != null)
        checkAssignable(appliedType, expectedType, node, unit.parser, "Annotation constrain")
}
