/*
 * Holds an ordered, mutable list of values with a reassignable resolved type.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.nullableAnyListResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class ListValue(
    val value: MutableList<Value>,
    override var type: ResolvedType
) : CollectionValue {

    override val size: Int get() = value.size
    override fun castableTo(type: ResolvedType): Boolean = type.assignableTo(nullableAnyListResolvedType)
    /**
     * Comparison is by element, in order: lists of different sizes differ, and each zipped pair
     * must match.
     */
    override fun isEqualTo(other: Value): Boolean {
        if (other !is ListValue) return false
        if (value.size != other.value.size) return false
        return value.zip(other.value).all { (first, second) -> first.isEqualTo(second) }
    }

    override fun label(depth: Int): String = value.joinToString(",", "{", "}") { it.label(depth + 1) }
    override fun shortenLabel(depth: Int): String = value.joinToString(",", "{", "}") { it.shortenLabel(depth + 1) }
    /**
     * This changes the type in place rather than copying, so every holder of this list sees it.
     */
    override fun assignedTo(newType: ResolvedType): Value {
        type = newType
        return this
    }

    /**
     * Elements are copied recursively into a new list, so edits to the copy leave the original's
     * contents alone.
     */
    override fun deepCopy(): Value = this.copy(value = value.map { it.deepCopy() }.toMutableList())
}
