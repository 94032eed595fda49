/*
 * Wraps a mutable string-keyed map of Values and carries a type that can be replaced in place.
 * Equality, both labels and deep copy walk the entries and delegate to each element Value.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.nullableAnyMapResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class MapValue(
    val value: MutableMap<String, Value>,
    override var type: ResolvedType,
) : CollectionValue {

    override fun valueAt(name: String): Value? {
        return value[name]
    }

    override fun castableTo(type: ResolvedType): Boolean =
        type.assignableTo(nullableAnyMapResolvedType)

    override val size: Int
        get() = value.size

    override fun isEqualTo(other: Value): Boolean {
        if (other !is MapValue)
            return false
        // Checking sizes first means the per-key check below also rules out extra keys in other. A
        // key missing from other yields false through the elvis.
        if (value.size != other.value.size)
            return false
        return value.all { (key, value) ->
            other.value[key]?.isEqualTo(value) ?: false
        }
    }

    override fun label(depth: Int): String {
        return value.entries.joinToString(
            separator = ",",
            prefix = "{",
            postfix = "}"
        ) { (key, value) -> "\"$key\"=${value.label(depth + 1)}" }
    }

    override fun shortenLabel(depth: Int): String {
        return value.entries.joinToString(
            separator = ",",
            prefix = "{",
            postfix = "}"
        ) { (key, value) -> "\"$key\"=${value.shortenLabel(depth + 1)}" }
    }

    /**
     * Mutates this instance's type rather than copying, so every holder of this object sees
     * newType.
     */
    override fun assignedTo(newType: ResolvedType): Value {
        type = newType
        return this
    }

    /**
     * Each element is deep-copied into a fresh mutable map, so changing the copy leaves the
     * original's map untouched.
     */
    override fun deepCopy(): Value =
        copy(value = value.mapValues { (_, value) -> value.deepCopy() }.toMutableMap())


}
