/*
 * Stateless CenterEnd alignment, written to mpt as a field-less structure whose type is looked up
 * by name.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

//alignment Alignment
public object CenterEnd : Alignment { 
    public val mptName: String = "gui::CenterEnd"
    public fun converter(value: Value): CenterEnd = CenterEnd
    /**
     * The cast fails if the name resolves to a non-structured type.
     */
    public fun mptType(_mptContext_ : MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    override fun toMpt(_mptContext_ : MptParserContext) = StructureValue(listOf(), type=mptType(_mptContext_))
}
