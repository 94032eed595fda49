/*
 * Models a type that could not be resolved: it is never assignable to anything, has a fixed
 * "unresolved" label, and is always non-nullable. When merged with another type it yields that
 * other type. Only its argument types and constraint list can change, each through a data-class
 * copy, and asking it for a default value throws.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.Value

data class UnresolvedType(
    override val argumentTypes: Map<String, ResolvedType> = mapOf(),
    override val constrains: List<ResolvedConstrain> = listOf(),
) : ResolvedType {
    override val label: String
        get() = "unresolved"
    override val nullable: Boolean = false

    /**
     * Returns false for every target, so any assignment check with this type as the source fails.
     */
    override fun assignableTo(other: ResolvedType): Boolean {
        return false
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): UnresolvedType {
        return if (argumentTypes != new) copy(argumentTypes = new) else this
    }

    override fun newWithConstrain(constrain: ResolvedConstrain): UnresolvedType {
        return copy(constrains = constrains + constrain)
    }

    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): UnresolvedType {
        // On an empty list, dropLast(1) yields empty, so the result holds only the new constraint.
        return copy(constrains = constrains.dropLast(1) + constrain)
    }

    /**
     * The requested nullability is ignored; the type stays non-nullable.
     */
    override fun newNullable(nullable: Boolean): ResolvedType {
        return this
    }

    override fun clearConstrains(): ResolvedType {
        return if (constrains.isEmpty()) this else copy(constrains = listOf())
    }

    /**
     * Merging with any type, such as an integer type, yields that type unchanged.
     */
    override fun commonTypeWith(other: ResolvedType): ResolvedType {
        return other
    }

    override fun collectParametricTypes(): Map<String, ParametricResolvedType> {
        return mapOf()
    }

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): UnresolvedType {
        return this
    }

    override fun defaultValue(): Value {
        throw IllegalArgumentException("Can't create default value for unresolved type")
    }
}
