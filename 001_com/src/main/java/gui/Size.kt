/*
 * Defines the sealed size family for gui::Size and dispatches a Value to the variant converter
 * whose mptName equals the value's qualified name, then calls the callback with the source value
 * and the result.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Model of the MPT structure `gui::Size`.
 */
sealed interface Size {
    fun toMpt(_mptContext_: MptParserContext): StructureValue

    companion object {
        val mptName: String = "gui::Size"

        fun converter(value: Value): Size = value.toSize()

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

/**
 * Conversion of a [Value] to the [Size] variant named by its qualified name.
 */
fun Value.toSize(matches__: (Value, Any) -> Unit = { _, _ -> }): gui.Size {
    // For example, a value whose qualifiedName equals gui.Fixed.mptName goes to toFixed; any name
    // not listed here throws IllegalArgumentException naming it.
    return when (this.qualifiedName) {
        gui.Fill.mptName -> this.toFill(matches__ = matches__)
        gui.Weight.mptName -> this.toWeight(matches__ = matches__)
        gui.Intrisic.mptName -> this.toIntrisic(matches__ = matches__)
        gui.Fixed.mptName -> this.toFixed(matches__ = matches__)
        gui.Auto.mptName -> this.toAuto(matches__)
        else -> throw IllegalArgumentException("Unknown Size type ${this.qualifiedName}")
    }.also { matches__(this, it) }
}
