/*
 * TopEnd is a field-less Alignment singleton. toMpt emits an empty StructureValue typed by the
 * context's gui::TopEnd lookup.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * TopEnd
 */
object TopEnd : Alignment {
    val mptName = "gui::TopEnd"
    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(emptyList(), mptType(_mptContext_))
    /**
     * The argument is never read, so every value converts to this object.
     */
    fun converter(value: Value): TopEnd = TopEnd
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toTopEnd(
    matches__: (Value, Any)->Unit = {_,_->}
): TopEnd {
    return TopEnd.also {
        matches__(this, it)
    }
}
