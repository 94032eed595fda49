/*
 * Maps the Kotlin Intrisic size to the gui::Intrisic structure. toMpt packs the max flag, which
 * defaults to false, into a StructureValue typed by the context, and converter rebuilds an
 * instance through Value.toIntrisic.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Intrisic, occupy area given by the width/height function of the parent container.
 */
data class Intrisic(
    val max: Boolean = false
) : Size {

    companion object {
        val mptName = "gui::Intrisic"

        /**
         * The `as` cast throws ClassCastException when the named type resolved by the context is
         * not structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        fun converter(value: Value): Intrisic {
            return value.toIntrisic()
        }
    }

    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(listOf(
            FieldValue("max", max.getValue())
        ), mptType(_mptContext_))
    }
}
