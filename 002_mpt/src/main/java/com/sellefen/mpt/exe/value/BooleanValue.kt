/*
 * Wraps a Kotlin Boolean as an interpreter value carrying a ResolvedType, defaulting to
 * booleanResolvedType, with negation, equality, labelling and retyping.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.booleanResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class BooleanValue(val value: Boolean, override val type: ResolvedType = booleanResolvedType) : StandardValue {
    companion object {
        val False = BooleanValue(false)
        val True = BooleanValue(true)
    }

    /**
     * Checks whether the target type is assignable to booleanResolvedType; this value's own type
     * field plays no part.
     */
    override fun castableTo(type: ResolvedType): Boolean {
        return type.assignableTo(booleanResolvedType)
    }

    override val asBooleanOrNull: Boolean
        get() = value

    operator fun not(): BooleanValue {
        return copy(value = !value)
    }

    override fun isEqualTo(other: Value): Boolean {
        return other is BooleanValue && value == other.value
    }

    override fun label(depth: Int): String {
        return value.toString()
    }

    /**
     * Returns this same instance when the types match, otherwise a copy with only the type
     * changed.
     */
    override fun assignedTo(newType: ResolvedType): Value {
        return if (type == newType) this else copy(type = newType)
    }
}
