package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class RealValue(
    override val value: Double,
    override val type: ResolvedType = realResolvedType
) : StandardValue, NumberValue {
    override val asDoubleOrNull: Double get() = value

    override fun minus(): RealValue {
        return copy(value = -value)
    }

    override fun plus(other: NumberValue): RealValue {
        return copy(value = value + other.value.toDouble())
    }

    override fun minus(other: NumberValue): RealValue {
        return copy(value = value - other.value.toDouble())
    }

    override fun multiply(other: NumberValue): RealValue {
        return copy(value = value * other.value.toDouble())
    }

    override fun divide(other: NumberValue): RealValue  {
        return copy(value = value / other.value.toDouble())
    }

    override fun modulo(other: NumberValue): NumberValue  {
        // Uses Double remainder, so 7.0 % 2 gives 1.0 and the sign follows this value.
        return copy(value = value % other.value.toDouble())
    }

    override fun compareTo(other: NumberValue): Int {
        // With no else branch, this when must cover every NumberValue subtype, so RealValue,
        // IntValue and LongValue are all of them.
        return when (other) {
            is RealValue -> value.compareTo(other.value)
            is IntValue -> value.compareTo(other.value)
            is LongValue -> value.compareTo(other.value)
        }
    }

    override fun isEqualTo(other: Value): Boolean {
        // Only another RealValue can match, so 1.0 is not equal to an integer 1 here.
        return other is RealValue && this.value == other.value
    }

    override fun label(depth: Int): String {
        return value.toString()
    }

    override fun assignedTo(newType: ResolvedType): Value {
        // Returns the same instance when the type is unchanged, otherwise a retagged copy.
        return if (type == newType) this else copy(type = newType)
    }
}
