/*
 * Holds text as a value and also exposes it as an okio Path. Equality and labels check the type,
 * so path-typed strings get special treatment.
 */
package com.sellefen.mpt.exe.value

import com.sellefen.mpt.model.pathResolvedType
import com.sellefen.mpt.model.stringResolvedType
import com.sellefen.mpt.model.type.ResolvedType
import okio.Path
import okio.Path.Companion.toPath

data class StringValue(
    val value: String,
    override val type: ResolvedType = stringResolvedType
) : StandardValue {
    override val asStringOrNull: String = value
    /**
     * Converted once at construction, for every string, whether or not it is used as a path.
     */
    override val asPathOrNull: Path = value.toPath()

    override fun castableTo(type: ResolvedType): Boolean {
        // Depends only on the target type, not on the text.
        return type.assignableTo(stringResolvedType)
    }

    fun concat(other: StringValue): StringValue {
        // Keeps this operand's type passed through clearConstrains, and ignores the other
        // operand's type.
        return this.copy(value = value + other.value, type = this.type.clearConstrains())
    }

    override fun isEqualTo(other: Value): Boolean {
        // Path-typed text also matches after normalization, so "a/./b" equals "a/b". Only this
        // value's type is checked.
        return other is StringValue && (value == other.value ||
            type.assignableTo(pathResolvedType) && value.toPath(true) == other.value.toPath(true)
            )
    }

    override fun label(depth: Int): String {
        return value
    }

    override fun shortenLabel(depth: Int): String {
        // Paths are shown in full, and other text is cut at the first newline, so "ab\ncd" becomes
        // "ab...".
        return if (type == pathResolvedType) {
            value
        } else buildString {
            val pos = value.indexOf("\n")
            if (pos < 0) {
                append(value)
            } else {
                append(value.take(pos))
                append("...")
            }
        }
    }

    override fun assignedTo(newType: ResolvedType): Value {
        return if (type == newType) this else copy(type = newType)
    }
}
