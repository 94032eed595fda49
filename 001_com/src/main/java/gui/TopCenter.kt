/*
 * TopCenter is an Alignment singleton with no data. It maps to an MPT structure with no fields,
 * and any value maps back to this same object.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * TopCenter
 */
object TopCenter : Alignment {
    val mptName = "gui::TopCenter"
    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(emptyList(), mptType(_mptContext_))
    fun converter(value: Value): TopCenter = TopCenter
    /**
     * Throws ClassCastException if the context resolves gui::TopCenter to a type that is not
     * structured.
     */
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toTopCenter(
    matches__: (Value, Any)->Unit = {_,_->}
): TopCenter {
    // Always returns the one instance; the value is only handed to matches__.
    return TopCenter.also {
        matches__(this, it)
    }
}
