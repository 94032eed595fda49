/*
 * Holds a long for the executor and does its arithmetic: long or int operands give a LongValue
 * keeping this type, while real operands give a RealValue.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.longResolvedType
import com.sellefen.mpt.model.type.ResolvedType

data class LongValue(
  override val value: Long,
  override val type: ResolvedType = longResolvedType
): NumberValue, StandardValue {
  override val asLongOrNull: Long = value

  override fun minus() = copy(value = -value)

  /**
   * A real operand does the addition itself, with this long as argument.
   */
  override fun plus(other: NumberValue): NumberValue = when (other) {
    is IntValue -> copy(value = value + other.value)
    is LongValue -> copy(value = value + other.value)
    is RealValue -> other + this
  }

  /**
   * Order matters here, so a real operand is copied with this long on the left.
   */
  override fun minus(other: NumberValue): NumberValue = when (other) {
    is IntValue -> copy(value = value - other.value)
    is LongValue -> copy(value = value - other.value)
    is RealValue -> other.copy(value = value - other.value)
  }

  override fun multiply(other: NumberValue): NumberValue = when (other) {
    is IntValue -> copy(value = value * other.value)
    is LongValue -> copy(value = value * other.value)
    is RealValue -> other.multiply(this)
  }

  /**
   * Integer division truncates, e.g. 7 / 2 gives 3; a zero long or int divisor throws
   * ArithmeticException.
   */
  override fun divide(other: NumberValue): NumberValue = when (other) {
    is IntValue -> copy(value = value / other.value)
    is LongValue -> copy(value = value / other.value)
    is RealValue -> other.copy(value = value / other.value)
  }

  override fun modulo(other: NumberValue): NumberValue = when (other) {
    is IntValue -> copy(value = value % other.value)
    is LongValue -> copy(value = value % other.value)
    is RealValue -> other.copy(value = value % other.value)
  }

  override fun compareTo(other: NumberValue): Int = when (other) {
    is RealValue -> value.compareTo(other.value)
    is IntValue -> value.compareTo(other.value)
    is LongValue -> value.compareTo(other.value)
  }

  /**
   * A real operand is never equal here, even where compareTo returns 0.
   */
  override fun isEqualTo(other: Value): Boolean = when (other) {
    is LongValue -> value == other.value
    is IntValue -> value == other.value.toLong()
    else -> false
  }

  override fun label(depth: Int): String = value.toString()

  /**
   * Returns this same instance when the type already matches.
   */
  override fun assignedTo(newType: ResolvedType) =
    if (type == newType) this else copy(type = newType)
}
