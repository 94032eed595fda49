/*
 * Converts between the Kotlin Fill size and the gui::Fill structure in the mpt value model. toMpt
 * writes the single fraction field, and Value.toFill reads it back; the companion converter uses
 * that extension.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsReal
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/** Fill, occupy all available space. */
data class Fill(
    val fraction: Double = 1.0
) : Size {

    companion object {
        val mptName = "gui::Fill"

        /**
         * The `as` cast throws ClassCastException if the context resolves this name to a type that
         * is not structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        fun converter(value: Value): Fill {
            return value.toFill()
        }
    }

    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(listOf(
            FieldValue("fraction", fraction.getValue())
        ), mptType(_mptContext_))
    }
}


fun Value.toFill(
    fraction: Double? = null,
    matches__: (Value, Any) -> Unit = { _,_ -> }
) : Fill {
    // An explicit fraction argument wins over the stored field; if it is absent, a missing
    // "fraction" field makes `!!` throw.
    val kotlin__ = Fill(fraction ?: valueAt("fraction")!!.getAsReal())
    // The hook runs after construction with the source value and the new object; by default it
    // does nothing.
    matches__(this, kotlin__)
    return kotlin__
}
