/*
 * Common contract for runtime values. By default the conversions, qualifiedName and valueAt return
 * null, isEqualTo and upToDate return false, and deepCopy returns the same instance. Implementers
 * must supply label, type, assignedTo and castableTo.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.NameableArgument
import com.sellefen.mpt.model.type.ResolvedType
import okio.Path

@Suppress("SpellCheckingInspection")
sealed interface Value : NameableArgument {

    override val argumentName: String?
        get() = null

    fun label(depth: Int = 0): String

    /**
     * The default ignores depth and labels from 0.
     */
    fun shortenLabel(depth: Int = 0): String = label()

    val type: ResolvedType

    val qualifiedName: String?
        get() = null

    val asBooleanOrNull: Boolean?
        get() = null

    val asIntOrNull: Int?
        get() = null

    val asLongOrNull: Long?
        get() = null

    val asDoubleOrNull: Double?
        get() = null

    val asStringOrNull: String?
        get() = null

    val asPathOrNull: Path?
        get() = null

    /**
     * The default is false even for the same instance.
     */
    fun isEqualTo(other: Value): Boolean {
        return false
    }

    fun valueAt(name: String): Value? {
        return null
    }

    fun assignedTo(newType: ResolvedType): Value

    fun castableTo(type: ResolvedType): Boolean

    val upToDate: Boolean
        get() = false

    fun deepCopy(): Value {
        return this
    }

}
