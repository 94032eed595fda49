/*
 * Turns parsed type syntax (references, enums, structures, constrained types and operation types)
 * into ResolvedType values. resolveTypeForTypeExpression dispatches on the expression kind, and
 * the other resolvers call back into it for nested types. A map from type-parameter name to
 * resolved type is passed down the call chain. A list of the type expressions on the current path
 * is passed down too and used to detect cycles. Some problems are added to the owning file's
 * parser error list, with duplicates skipped, and resolution continues; others are thrown as
 * ParsingException.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.associateArguments
import com.sellefen.mpt.model.filterFirstNotNull
import com.sellefen.mpt.model.nothingResolvedType
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.Argument
import com.sellefen.mpt.model.parser.ConstrainedType
import com.sellefen.mpt.model.parser.EnumType
import com.sellefen.mpt.model.parser.FieldAccess
import com.sellefen.mpt.model.parser.IndexAccess
import com.sellefen.mpt.model.parser.MptParser
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationType
import com.sellefen.mpt.model.parser.Reference
import com.sellefen.mpt.model.parser.ReferenceUse
import com.sellefen.mpt.model.parser.StandardTypeDeclaration
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeParameter
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import com.sellefen.mpt.model.parser.VariableAssignment
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity

/**
 * Returns null when the name is not found or names something other than a type declaration.
 */
fun MptParserContext.resolveReferenceAsType(reference: Reference): TypeDeclaration? {
    val found = namedForReference(reference)?.node
    return found as? TypeDeclaration
}

fun MptParserContext.resolveTypeReference(
    expression: TypeReference,
    argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): ResolvedType {
    // Seeing the same expression again on the path means the reference loops back on itself. The
    // cycle is only tolerated when the repeated reference sits directly under an operation type,
    // whose resolver appends itself just before resolving its parts. In that case resolution stops
    // with unresolved instead of recursing forever.
    if (recursionDetection.contains(expression)) {
        if (recursionDetection.last() !is OperationType) {
            throw ParsingException(
                expression.position,
                expression.endPosition,
                "Recursive type reference",
                category = "Type"
            )
        } else {
            return unresolved
        }
    }
    val paramType = resolveReferenceAsType(expression.type) ?: return unresolved
    // Type arguments are matched to the declaration's type parameters by position. For example, a
    // declaration with parameter Element referenced with one argument Int gives Element to Int.
    // Referenced with no arguments, it gives Element to ParametricResolvedType("Element"). Extra
    // arguments beyond the parameter count are ignored.
    val parameters = paramType.typeParameters.mapIndexed { index, it ->
        val name = it.name.identifier.content
        val type = expression.typeArguments.getOrNull(index)?.let {
            resolveTypeForTypeExpression(it, argumentTypes, recursionDetection + expression)
        } ?: ParametricResolvedType(name)
        name to type
    }.toMap()
    // A reference to a type parameter takes its binding from the caller's map, not from the
    // parameters built above. If it is unbound, it stays parametric.
    val type: ResolvedType = when (paramType) {
        is UserTypeDeclaration -> resolveTypeForType(
            paramType,
            parameters,
            recursionDetection + expression
        ).newNullable(expression.nullable)

        is StandardTypeDeclaration -> SimpleStandardResolvedType(
            paramType, expression.nullable, parameters
        )

        is TypeParameter -> argumentTypes[paramType.name.name()]
            ?: ParametricResolvedType(paramType.name.name(), expression.nullable)
    }
    // Constraint arguments only fill the most recent constraint, and only when that constraint
    // still awaits parameters (as built by resolveConstrainedType). Otherwise the arguments are
    // dropped without error.
    val withConstrain = if (expression.constrainArguments.isEmpty()) {
        type
    } else {
        val last = type.constrains.lastOrNull()
        if (last is ParametricResolvedConstrain) {
            val associate = associateArguments(
                last.parameters, expression.constrainArguments
            )
            type.newReplaceLastConstrains(
                FullyResolvedConstrain(
                    associate.filterFirstNotNull(),
                    last.constrain, last.message
                )
            )
        } else {
            type
        }
    }
    // Applied again so that a binding taken from argumentTypes also carries this reference's
    // nullability.
    return withConstrain.newNullable(expression.nullable)
}

private fun MptParserContext.resolveEnum(
    expression: EnumType,
    argumentTypes: Map<String, ResolvedType>,
): EnumResolvedType {
    return EnumResolvedType(expression.literals.map { it.value })
}

private fun MptParserContext.resolveStructure(
    expression: Structure, argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): StructuredResolvedType {
    // Each type argument named in a mixin is pre-bound to a parametric type of the same name. The
    // caller's bindings come second in the sum, so they win on duplicate names.
    val argumentTypesBefore = expression.mixins.flatMap { mixin ->
        mixin.typeArguments.map { argument ->
            argument.type.reference to ParametricResolvedType(
                argument.type.reference, argument.nullable
            )
        }
    }.toMap() + argumentTypes
    // A mixin that fails to resolve, or that does not resolve to a structure, is dropped from the
    // result. A thrown error is recorded in the file's parser errors before the mixin is dropped.
    val mixins = expression.mixins.mapNotNull {
        try {
            val resolved = resolveTypeReference(it, argumentTypesBefore, recursionDetection)
            if (resolved is StructuredResolvedType) {
                resolved
            } else {
                null
            }
        } catch (e: ParsingException) {
            unresolved to e.error
            val errors = (parsed(expression.position.path)?.parser as MptParser?)?.errors
            if (errors != null && !errors.contains(e.error)) {
                errors.add(e.error)
            }
            null
        }

    }
    val fields = expression.fields.map {
        val name = it.name.name()
        // The first mixin that declares a field of this name supplies its base type; later mixins
        // are not consulted.
        val baseType = mixins.firstNotNullOfOrNull { mixin ->
            mixin.baseFieldFor(name)
        }
        val definedType = it.type
        val isRecursiveMarked = it.recursive
        // An explicit field type that overrides a mixin field must be assignable to the mixin's
        // type. A mismatch is reported as severe, but resolution continues.
        if (baseType != null && definedType != null) {
            val type = resolveTypeForTypeExpression(
                definedType, argumentTypesBefore, recursionDetection + expression
            )
            if (!type.assignableTo(baseType.type)) {
                val errors = (parsed(expression.position.path)?.parser as MptParser?)?.errors

                if (errors != null) {
                    val error = ParsingError(
                        it.position,
                        it.endPosition,
                        "Field type ${type.label} isn't compatible with mixin type ${baseType.type.label}",
                        Severity.Severe, "Type"
                    )
                    if (!errors.contains(error)) {
                        errors.add(error)
                    }

                }
            }
        }
        // A ParsingException here, such as a recursive type reference, is kept as the second value
        // instead of propagating.
        val (type, recursive) = try {
            resolveVariable(
                it, argumentTypesBefore, recursionDetection + expression
            ) to null
        } catch (e: ParsingException) {
            unresolved to e.error
        }
        val errors = (parsed(expression.position.path)?.parser as MptParser?)?.errors
        val fieldType = when {
            // The first matching case wins, so a field marked recursive whose resolution failed is
            // handed to registerRecursiveField before any error is recorded. The cast expects the
            // field's declared type to be a TypeReference.
            recursive != null && isRecursiveMarked != null -> {
                //Possibly recursive type
                registerRecursiveField(it.type as TypeReference, argumentTypesBefore)
            }

            // The error is reported, and the field falls back to the mixin's type when there is
            // one, otherwise to unresolved.
            recursive != null && errors != null -> {
                if (!errors.contains(recursive)) {
                    errors.add(recursive)
                }
                baseType?.type ?: type
            }

            // A recursive marker on a field whose type resolved without recursion only yields a
            // warning; the type is still used.
            !type.isRecursiveType && isRecursiveMarked != null && errors != null -> {
                val error = ParsingError(
                    isRecursiveMarked.position,
                    isRecursiveMarked.endPosition,
                    "Recursive field isn't necessary",
                    Severity.Warning, "Type"
                )
                if (!errors.contains(error)) {
                    errors.add(error)
                }
                baseType?.type ?: type
            }

            baseType != null -> baseType.type ?: type
            else -> type

        }
        TypeWithName(it, name, fieldType, it.expression)
    }
    // The structure is unnamed here; resolveTypeForType attaches the declaration's qualified name
    // afterwards.
    return StructuredResolvedType(
        null,
        fields,
        mixins,
        false,
        argumentTypesBefore
    )
}

private fun MptParserContext.resolveConstrainedType(
    expression: ConstrainedType, argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): ResolvedType {
    val field = resolveTypeReference(expression.type, argumentTypes, recursionDetection + expression)
    // Without parameters the constraint is complete now. With parameters it stays parametric until
    // a reference supplies constraint arguments (see resolveTypeReference).
    val constrain = if (expression.parameters.isEmpty()) {
        FullyResolvedConstrain(listOf(), expression.constrain, expression.message)
    } else {
        ParametricResolvedConstrain(
            expression.parameters.map { it.typeWithName(this) }, expression.constrain, expression.message
        )
    }
    return field.newWithConstrain(constrain)
}

private fun MptParserContext.resolveOperationType(
    expression: OperationType, argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): OperationResolvedType {
    // Inputs and the return type are resolved with this operation appended to the path. This makes
    // a direct cycle back through a reference here return unresolved rather than throw.
    val inTypes = expression.inTypes.map {
        val type = resolveVariable(it, argumentTypes, recursionDetection + expression)
        TypeWithName(it, it.name.name(), type, it.expression)
    }
    val returnType = resolveTypeForTypeExpression(
        expression.returnType,
        argumentTypes, recursionDetection + expression
    )
    // The result's bindings come only from parametric types found in the inputs and return type.
    // Later entries override earlier ones, and the caller's map is not included.
    val argumentTypes = inTypes.map { it.type.collectParametricTypes() }.fold(mapOf<String, ResolvedType>()) { acc, it ->
        acc + it
    } + returnType.collectParametricTypes()
    return OperationResolvedType(inTypes, expression.incomplete, returnType, argumentTypes = argumentTypes)
}

fun MptParserContext.resolveOperationType(
    expression: OperationDeclaration,
    argumentTypes: Map<String, ResolvedType>
): OperationResolvedType {
    // Every declared type parameter starts as an unbound parametric type of the same name.
    val parametricTypes = expression.typeParameters.associate {
        val id = it.name.name()
        id to ParametricResolvedType(id)
    }
    val inTypes = expression.parameters.map {
        // Parameters see only the operation's own type parameters. The return type below is
        // resolved with the caller's bindings instead.
        val type = resolveVariable(it, parametricTypes)
        TypeWithName(it, it.name.name(), type, it.expression)
    }
    val returnType = resolveOperationReturn(expression, argumentTypes)
    return OperationResolvedType(inTypes, false, returnType, argumentTypes = parametricTypes)
}

fun MptParserContext.resolveOperationReturn(
    operationDeclaration: OperationDeclaration,
    argumentTypes: Map<String, ResolvedType>
): ResolvedType {
    val returnType = operationDeclaration.returnType
    // An operation declared without a return type resolves to nothingResolvedType.
    return (returnType?.let { resolveTypeForTypeExpression(returnType, argumentTypes) } ?: nothingResolvedType)
}

fun MptParserContext.resolvePartialOperation(
    operationDeclaration: OperationDeclaration,
    argumentTypes: Map<String, ResolvedType>,
    filled: List<Pair<TypeWithName, Argument>>
): OperationResolvedType {
    // The full operation type is resolved first, then narrowed by the arguments already supplied
    // in filled.
    return resolveOperationType(operationDeclaration, argumentTypes).partialTypeAfterCall(argumentTypes, filled)
}

fun MptParserContext.resolveAnnotationType(node: AnnotationDeclaration): StructuredResolvedType {
    val fields = node.fields.map {
        // Fields are resolved with no bindings, so references to the annotation's type parameters
        // fall back to parametric types of the same name.
        val type = resolveVariable(it, mapOf())
        TypeWithName(it, it.name.name(), type, it.expression)
    }
    val typeParameters = node.typeParameters.associate {
        val key = it.name.name()
        val type: ResolvedType = ParametricResolvedType(key)
        key to type
    }
    return StructuredResolvedType(node.qualifiedName, fields, argumentTypes = typeParameters)
}

fun MptParserContext.resolveTypeForType(
    declaration: UserTypeDeclaration,
    argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): ResolvedType {
    // The declaration's type expression is resolved with the supplied bindings. Those bindings are
    // then merged into the result, overriding any of the same name the resolved type already held.
    val type = resolveTypeForTypeExpression(declaration.type, argumentTypes, recursionDetection)
    return if (type is StructuredResolvedType) {
        type.copy(
            qualifiedName = declaration.qualifiedName,
            argumentTypes = type.argumentTypes + argumentTypes
        )
    } else {
        type.newWithArgumentTypes(type.argumentTypes + argumentTypes)
    }
}

fun MptParserContext.resolveTypeForTypeExpression(
    expression: TypeExpression, argumentTypes: Map<String, ResolvedType>,
    //to prevent infinite recursion
    recursionDetection: List<TypeExpression> = emptyList()
): ResolvedType {
    // The single entry point for any type expression; each case forwards the recursion path except
    // enums, which have no nested types.
    return when (expression) {
        is TypeReference -> resolveTypeReference(expression, argumentTypes, recursionDetection)
        is EnumType -> resolveEnum(expression, argumentTypes)
        is Structure -> resolveStructure(expression, argumentTypes, recursionDetection)
        is ConstrainedType -> resolveConstrainedType(expression, argumentTypes, recursionDetection)
        is OperationType -> resolveOperationType(expression, argumentTypes, recursionDetection)
    }
}

/**
 * Returns the type of the left side of an assignment, or unresolved when the name cannot be found.
 */
fun MptParserContext.resolveTypeForVariableAssignment(assigned: VariableAssignment): ResolvedType {
    return when (val it = assigned.assignable) {
        is ReferenceUse -> {
            namedForReference(it.name)?.node?.let {
                typeForNamed(it)
            } ?: unresolved
        }

        is FieldAccess -> {
            // The lookup goes through the name of the accessed value (it.use), the same way as a
            // plain reference.
            namedForReference(it.use.name)?.node?.let {
                typeForNamed(it)
            } ?: unresolved
        }

        is IndexAccess -> {
            // For an indexed target, the element type is read from the container's Element
            // binding. For example, a container resolved with Element bound to Int yields Int. A
            // container without that binding yields unresolved.
            val type = inferTypeForExpression(it.expression)

            return type.argumentTypes["Element"] ?: unresolved
        }
    }

}
