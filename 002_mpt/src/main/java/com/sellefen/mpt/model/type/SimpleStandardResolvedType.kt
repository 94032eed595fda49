/*
 * Represents a built-in type declaration with nullability, argument types and constraints as an
 * immutable value. Each change returns a copy, or this same instance when nothing would differ,
 * and each copy rebuilds its label.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.model.parser.StandardTypeDeclaration

data class SimpleStandardResolvedType(
    override val type: StandardTypeDeclaration,
    override val forcedNullable: Boolean = false,
    override val argumentTypes: Map<String, ResolvedType> = mapOf(),
    override val constrains: List<ResolvedConstrain> = emptyList(),
) : StandardResolvedType {

    /**
     * Built once per instance and left out of equality. The order is name, argument labels in
     * angle brackets, ?, then constraint labels in brackets.
     */
    override val label = buildString {
        append(type.name.name())
        if (argumentTypes.isNotEmpty()) {
            append("<${argumentTypes.values.joinToString { resolvedLabel(it) }}>")
        }
        if (nullable) append("?")
        if (constrains.isNotEmpty()) append("[${constrains.joinToString { it.label }}]")
    }

    override fun clearConstrains(): ResolvedType {
        return if (constrains.isEmpty()) this else copy(constrains = emptyList())
    }

    /**
     * Compares against the derived nullable, so for the nothing declaration a request for false
     * still copies yet stays nullable.
     */
    override fun newNullable(nullable: Boolean): ResolvedType {
        return if (nullable == this.nullable) this else copy(forcedNullable = nullable)
    }

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): ResolvedType {
        return copy(argumentTypes = argumentTypes.mapValues { (_, type) ->
            type.resolveParametricTypes(resolvedParametricType)
        })
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): SimpleStandardResolvedType {
        return if (argumentTypes == new) this else copy(argumentTypes = new)
    }

    override fun newWithConstrain(constrain: ResolvedConstrain): SimpleStandardResolvedType {
        return copy(constrains = constrains + constrain)
    }

    /**
     * With no constraints, dropLast yields an empty list, so this simply appends.
     */
    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): SimpleStandardResolvedType {
        return copy(constrains = constrains.dropLast(1) + constrain)
    }
}
