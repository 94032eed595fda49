/*
 * Models a reference to a type parameter, identified by id and optionally nullable, as a resolved
 * type. It holds no constraints or argument types, so every call that would add or replace them
 * returns the same instance. Substitution swaps it for a bound type looked up by id. It is
 * assignable only to the same parameter or to the standard any type.
 */
package com.sellefen.mpt.model.type

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.anyStandardType
import com.sellefen.mpt.model.failureStandardType
import com.sellefen.mpt.model.nothingStandardType

data class ParametricResolvedType(
    val id: String,
    override val nullable: Boolean = false
): ResolvedType {
    /**
     * For id "T" the label is "<T>", or "<T?>" when nullable.
     */
    override val label: String = if(nullable) "<${id}?>" else "<${id}>"
    override val constrains: List<ResolvedConstrain>
        get() = emptyList()

    override val argumentTypes: Map<String, ResolvedType>
        get() = emptyMap()

    override fun clearConstrains(): ResolvedType = this

    override fun newWithConstrain(constrain: ResolvedConstrain): ParametricResolvedType  = this

    override fun newReplaceLastConstrains(constrain: ResolvedConstrain): ParametricResolvedType = this

    override fun newNullable(nullable: Boolean): ResolvedType {
        // Returns the same instance when the nullability is already as asked, so a copy is made
        // only on a real change.
        return if(nullable == this.nullable) this else copy(nullable = nullable)
    }

    override fun newWithArgumentTypes(new: Map<String, ResolvedType>): ParametricResolvedType = this

    override fun assignableTo(other: ResolvedType): Boolean {
        return when (other) {
            is RecursiveResolvedType -> assignableTo(other.resolved)
            is ParametricResolvedType -> id == other.id && (!nullable || other.nullable)
            is StandardResolvedType -> other.type == anyStandardType && (!nullable || other.nullable)
            else -> false
        }
    }

    /**
     * A failure type leaves this unchanged, and a nothing type makes it nullable, so <T> with
     * nothing gives <T?>; every other type also returns this.
     */
    override fun commonTypeWith(other: ResolvedType): ResolvedType  = if (other is StandardResolvedType && other.type == failureStandardType) this else if (other is StandardResolvedType && other.type == nothingStandardType) this.newNullable(true) else this

    override fun collectParametricTypes(): Map<String, ParametricResolvedType> = mapOf(id to this)

    override fun resolveParametricTypes(resolvedParametricType: Map<String, ResolvedType>): ResolvedType {
        // Nullability is OR-ed in: if "T" maps to a non-null type and this is <T?>, the result is
        // that type made nullable; an id missing from the map leaves the parameter in place.
        return resolvedParametricType[id]?.let { it.newNullable(nullable = it.nullable || nullable) } ?: this
    }

    override fun mostSpecialized(other: ResolvedType): ResolvedType {
        // The other type wins unless it is unresolved or another parameter.
        return when (other) {
            is UnresolvedType -> this
            is ParametricResolvedType -> this
            else -> other
        }
    }

    /**
     * Always throws, because a parameter has no concrete type to build a default value from.
     */
    override fun defaultValue(): Value {
        throw IllegalArgumentException("Can't create default value for parametric type")
    }
}
