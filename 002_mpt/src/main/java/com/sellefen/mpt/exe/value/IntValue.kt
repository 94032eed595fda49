/*
 * Wraps a Kotlin Int as a numeric interpreter value with a ResolvedType and does arithmetic
 * against IntValue, LongValue and RealValue operands. With an Int or Long operand the result is an
 * IntValue keeping this value's type, and the Long is narrowed with toInt. With a RealValue
 * operand the result comes from the RealValue.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.intResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class IntValue(override val value: Int, override val type: ResolvedType = intResolvedType) : NumberValue,
    StandardValue {
    override val asIntOrNull: Int = value

    override fun minus(): IntValue {
        return copy(value = -value)
    }

    /**
     * Addition is commutative, so the RealValue case hands off to the RealValue's own plus;
     * multiply does the same.
     */
    override fun plus(other: NumberValue): NumberValue {
        return when (other) {
            is IntValue -> copy(value = value + other.value)
            is LongValue -> copy(value = value + other.value.toInt())
            is RealValue -> other + this
        }
    }

    /**
     * Subtraction cannot swap operands, so the RealValue case computes here and copies the result
     * into the RealValue, keeping its type; divide and modulo follow this pattern.
     */
    override fun minus(other: NumberValue): NumberValue {
        return when (other) {
            is IntValue -> copy(value = value - other.value)
            is LongValue -> copy(value = value - other.value.toInt())
            is RealValue -> other.copy(value = value - other.value)
        }
    }

    override fun multiply(other: NumberValue): NumberValue {
        return when (other) {
            is IntValue -> copy(value = value * other.value)
            is LongValue -> copy(value = value * other.value.toInt())
            is RealValue -> other.multiply(this)
        }
    }

    /**
     * An IntValue or narrowed LongValue divisor of zero throws ArithmeticException, and Int
     * division truncates toward zero, so 7 / -2 gives -3.
     */
    override fun divide(other: NumberValue): NumberValue {
        return when (other) {
            is IntValue -> copy(value = value / other.value)
            is LongValue -> copy(value = value / other.value.toInt())
            is RealValue -> other.copy(value = value / other.value)
        }
    }

    override fun modulo(other: NumberValue): NumberValue {
        return when (other) {
            is IntValue -> copy(value = value % other.value)
            is LongValue -> copy(value = value % other.value.toInt())
            is RealValue -> other.copy(value = value % other.value)
        }
    }

    override fun compareTo(other: NumberValue): Int {
        return when (other) {
            is RealValue -> value.toDouble().compareTo(other.value)
            is LongValue -> value.compareTo(other.value)
            is IntValue -> value.compareTo(other.value)
        }
    }

    /**
     * Equality requires an IntValue, so IntValue(1) and a LongValue of 1 are unequal even though
     * compareTo returns 0.
     */
    override fun isEqualTo(other: Value): Boolean {
        return other is IntValue && value == other.value
    }

    override fun label(depth: Int): String {
        return value.toString()
    }

    override fun assignedTo(newType: ResolvedType): Value {
        return if (type == newType) this else copy(type = newType)
    }
}
