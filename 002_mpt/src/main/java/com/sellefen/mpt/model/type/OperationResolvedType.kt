/*
 * Models the type of an operation value: its named parameters, whether further unlisted parameters
 * are accepted (incomplete), its return type and its nullability. Every modifier returns a copy
 * and gives back `this` when nothing would change. assignableTo makes the return type covariant
 * and the parameters contravariant by position. commonTypeWith relies on assignableTo to choose a
 * joined type. Calls substitute parametric types through resolveParametricTypes.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.anyResolvedType
import com.sellefen.mpt.model.anyStandardType
import com.sellefen.mpt.model.failureStandardType
import com.sellefen.mpt.model.nothingStandardType
import com.sellefen.mpt.model.operationStructuredResolvedType
import com.sellefen.mpt.model.parser.Argument

data class OperationResolvedType(
    val parameters: List<TypeWithName>,
    val incomplete: Boolean,
    val returnType: ResolvedType,
    override val nullable: Boolean = false,
    override val argumentTypes: Map<String, ResolvedType> = emptyMap(),
    override val constrains: List<ResolvedConstrain> = emptyList()
) : ResolvedType {
    /**
     * With parameter a, incomplete set, nullable set and labels X and Y, this yields "((a: X, ...)
     * -> Y)?".
     */
    override val label: String = buildString {
        if (nullable) append("(")
        append("(")
        append(parameters.joinToString { "${it.name}: ${resolvedLabel(it.type)}" })
        if (incomplete) append(", ...")
        append(") -> ")
        append(resolvedLabel(returnType))
        if (nullable) append(")?")
    }

    override fun clearConstrains(): ResolvedType {
        return if (constrains.isEmpty()) this else copy(constrains = emptyList())
    }

    override fun newWithConstrain(constrain: ResolvedConstrain): OperationResolvedType {
        return copy(
            constrains = constrains + constrain
        )
    }

    /**
     * On an empty constraint list dropLast(1) removes nothing, so this simply appends.
     */
    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): OperationResolvedType {
        return copy(
            constrains = constrains.dropLast(1) + constrain
        )
    }

    override fun newNullable(nullable: Boolean): ResolvedType {
        return if (nullable == this.nullable) this else copy(nullable = nullable)
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): OperationResolvedType {
        return if (argumentTypes != new) copy(argumentTypes = new) else this
    }

    override fun atName(name: String): ResolvedType? =
        operationStructuredResolvedType.atName(name)

    override fun assignableTo(other: ResolvedType): Boolean =
        when (other) {
            is RecursiveResolvedType -> assignableTo(other.resolved)
            is OperationResolvedType -> {
                // Parameters are paired by position through zip, and each of other's parameter
                // types must be assignable to this one's. For example, (a, b = default) -> R fits
                // (a) -> R, but without b's default it only fits an incomplete target.
                resolved(returnType).assignableTo(other.resolved(other.returnType)) &&
                        parameters.size >= other.parameters.size &&
                        other.parameters.zip(parameters).none { (otherParam, thisParam) ->
                            !other.resolved(otherParam.type).assignableTo(resolved(thisParam.type))
                        } &&
                        // extra parameters must all have defaults unless the other type is incomplete
                        (other.incomplete || parameters.drop(other.parameters.size).none { it.default == null }) &&
                        (!nullable || other.nullable)
            }

            is StandardResolvedType -> {
                // Among standard types, an operation is assignable only to the any type.
                other.type == anyStandardType && (!nullable || other.nullable)
            }

            is StructuredResolvedType -> operationStructuredResolvedType.assignableTo(other) && (!nullable || other.nullable)
            else -> false
        }

    override fun commonTypeWith(other: ResolvedType): ResolvedType {
        return when {
            other is UnresolvedType -> this
            other is StandardResolvedType && other.type == failureStandardType -> this
            // The result keeps this signature and is nullable if either side was.
            other is OperationResolvedType && this.assignableTo(other) -> {
                newNullable(this.nullable || other.nullable)
            }

            // Joining with the nothing type only makes this type nullable.
            other is StandardResolvedType && other.type == nothingStandardType -> newNullable(true)
            else -> anyResolvedType
        }
    }

    override fun typeAfterCall(argumentTypes: Map<String, ResolvedType>): ResolvedType {
        return returnType.resolveParametricTypes(argumentTypes)
    }

    fun partialTypeAfterCall(
        argumentTypes: Map<String, ResolvedType>,
        filled: List<Pair<TypeWithName, Argument>>
    ): OperationResolvedType {
        // Parameters are matched to filled arguments by name, not position. For example, (a, b) ->
        // R with a filled becomes (b) -> R before substitution.
        return copy(parameters = parameters.filter { i -> filled.none { i.name == it.first.name } })
            .resolveParametricTypes(argumentTypes)
    }

    override fun collectParametricTypes(): Map<String, ParametricResolvedType> {
        return buildMap<String, ParametricResolvedType> {
            // putAll overwrites on equal names, so entries from the return type take precedence
            // over those from parameters.
            parameters.forEach { putAll(it.type.collectParametricTypes()) }
            putAll(returnType.collectParametricTypes())
        }
    }

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): OperationResolvedType {
        return copy(
            parameters = parameters.map { it.copy(type = it.type.resolveParametricTypes(resolvedParametricType)) },
            returnType = returnType.resolveParametricTypes(resolvedParametricType),
            argumentTypes = argumentTypes.mapValues {
                it.value.resolveParametricTypes(
                    resolvedParametricType
                )
            }
        )
    }

    /**
     * Operation types have no default value, so every call throws.
     */
    override fun defaultValue(): Value {
        throw IllegalArgumentException("Can't create default value for an operation type type")
    }
}
