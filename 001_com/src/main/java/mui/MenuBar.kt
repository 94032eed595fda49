/*
 * Holds where a constant menu element goes in a menu bar: its position relative to optional
 * reference entries, with optional separators. toMpt turns it back into the structured value form,
 * one field per property, and tags the result with the type found under mptName.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuBar(
    val position: RelativePosition = RelativePosition.After,
    val reference: List<String>? = null,
    val separatorBefore: Boolean = false,
    val separatorAfter: Boolean = false,
    val _constant: MenuElement,
) {
    companion object {
        val mptName: String = "mui::MenuBar"

        /**
         * The cast fails if the context does not resolve mptName to a structured type.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }

    /**
     * Position and _constant use their own toMpt. The possibly null reference list is converted
     * with nullableAnyResolvedType, and each string is wrapped through its value extension.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("position", position.toMpt(_mptContext_ = _mptContext_)),
                FieldValue(
                    "reference",
                    reference.value(nullableAnyResolvedType) { it.value },
                ),
                FieldValue("separatorBefore", separatorBefore.value),
                FieldValue("separatorAfter", separatorAfter.value),
                FieldValue("_constant", _constant.toMpt(_mptContext_ = _mptContext_)),
            ),
            mptType(_mptContext_ = _mptContext_),
        )
    }
}
