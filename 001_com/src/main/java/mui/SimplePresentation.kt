/*
 * Converts a presentation made of a label, an optional tooltip and an optional icon path into an
 * mpt structure value, and back again. toMpt writes the fields label, tooltip and icon, typed by
 * the structure registered under mptName. converter reads a value back through
 * toSimplePresentation.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class SimplePresentation(
    override val label: String,
    override val tooltip: String? = null,
    override val icon: Path? = null
) : Presentation {

    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("label", label.getValue()),
            FieldValue("tooltip", tooltip.getValue()),
            FieldValue("icon", icon.getValue()),
        ),
        mptType(_mptContext_)
    )


    companion object {
        val mptName = "mui::SimplePresentation"

        // The cast throws ClassCastException when mptName resolves to a type that is not
        // structured.
        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName)
            as StructuredResolvedType


        fun converter(value: Value): SimplePresentation = value.toSimplePresentation()
    }
}
