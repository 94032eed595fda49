/*
 * Converts ExtraInput to and from an mpt structure value. toMpt packs its three fields into a
 * StructureValue whose type is found by looking up mui::ExtraInput in the parser context, and
 * converter rebuilds the record through toExtraInput.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class ExtraInput(
    val extension: String,
    val openEditor: Boolean = false,
    val addToProject: Boolean = false,
) {
    companion object {
        val mptName = "mui::ExtraInput"
        /**
         * The cast throws if the name does not resolve to a structured type.
         */
        fun mptType(_mptContext_: MptParserContext) =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        fun converter(value: Value) = value.toExtraInput()
    }

    fun toMpt(_mptContext_: MptParserContext) =
        StructureValue(
            fields = listOf(
                FieldValue("extension", extension.value),
                FieldValue("openEditor", openEditor.value),
                FieldValue("addToProject", addToProject.value)
            ),
            type = mptType(_mptContext_)
        )
}
