/*
 * Declares the arithmetic and ordering contract that numeric values implement, with a shared
 * default for castability.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.realResolvedType
import com.sellefen.mpt.model.type.ResolvedType

sealed interface NumberValue : Value, Comparable<NumberValue> {
    val value: Number

    fun minus(): NumberValue
    operator fun plus(other: NumberValue): NumberValue
    operator fun minus(other: NumberValue): NumberValue
    fun multiply(other: NumberValue): NumberValue
    fun divide(other: NumberValue): NumberValue
    fun modulo(other: NumberValue): NumberValue

    /**
     * Casting is allowed only when the target type is assignable to the real type.
     */
    override fun castableTo(type: ResolvedType): Boolean =
        type.assignableTo(realResolvedType)
}
