/*
 * TopStart is an Alignment singleton with no state, so its MPT form is an empty structure of type
 * gui::TopStart. Converting back ignores the value's contents.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * TopStart
 */
object TopStart : Alignment {
    val mptName = "gui::TopStart"
    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(emptyList(), mptType(_mptContext_))
    fun converter(value: Value): TopStart = TopStart
    /**
     * The cast assumes the context registers gui::TopStart as a structured type and throws
     * otherwise.
     */
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toTopStart(
    matches__: (Value, Any)->Unit = {_,_->}
): TopStart {
    return TopStart.also {
        matches__(this, it)
    }
}
