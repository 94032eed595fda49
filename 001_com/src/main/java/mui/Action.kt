/*
 * Wraps one ValueActionDescription with a resolved type and converts it into a StructureValue
 * whose type is the named mui::Action type from the parser context.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.unresolved

data class Action(val _constant: ValueActionDescription, val tType: ResolvedType) {

    /**
     * Only _constant becomes a field; tType is not written, and the structure's type comes from
     * mptType rather than from tType.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(listOf(FieldValue("_constant", _constant.toMpt(_mptContext_))), with(_mptContext_) { mptType() })

    companion object {
        val mptName = "mui::Action"

        context(_mptContext_: MptParserContext)
        fun mptType() = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
fun Value.toAction(_constant: ValueActionDescription, matches__: classMatch = { _, _ -> }, tType: ResolvedType = unresolved): Action = Action(_constant, tType)
