/*
 * Accumulates a hash as a Long: each plus multiplies by 31 and adds the operand, with null
 * counting as 0 and overflow wrapping, so HashBuilder() + 1 gives 218.
 */
package com.sellefen.mpt.exe.cache

@JvmInline
value class HashBuilder(val value: Long = 7L) {
  operator fun plus(other: Int?): HashBuilder = HashBuilder(value * 31 + (other ?: 0))
  operator fun plus(other: Long?): HashBuilder = HashBuilder(value * 31 + (other ?: 0L))
  operator fun plus(other: String?): HashBuilder = HashBuilder(value * 31 + (other?.hashCode() ?: 0))
  operator fun plus(other: HashBuilder?): HashBuilder = HashBuilder(value * 31 + (other?.value ?: 0L))
}
