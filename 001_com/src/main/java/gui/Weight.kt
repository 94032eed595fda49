/*
 * Weight is a Size holding one real number, 1.0 by default, that converts to and from an MPT
 * structure with a single weight field. toMpt writes the field and types it by looking up
 * gui::Weight in the context, and converter delegates to toWeight to read it back.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asReal
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class Weight(
    val weight: Double = 1.0,
) : Size {

    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(
        FieldValue("weight", weight.value),
    ), mptType(_mptContext_))

    companion object {
        val mptName = "gui::Weight"
        fun converter(value: Value): Weight = value.toWeight()
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

fun Value.toWeight(
    weight: Double? = null,
    matches__: (Value, Any)->Unit = {_,_->}
): Weight {
    // A weight argument overrides the stored field; without one, a missing weight field fails at
    // !!.
    val weight = (weight)
        ?: this.valueAt("weight")!!.asReal
    return Weight(
        weight
    ).also {
        matches__(this, it)
    }
}
