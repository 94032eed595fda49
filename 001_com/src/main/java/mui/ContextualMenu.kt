package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Declares a contextual menu element and optional placement metadata.
 */
data class ContextualMenu(
    /** Where the element should be placed relative to `reference` (defaults to `after`). */
    val position: RelativePosition = RelativePosition.After,
    /** Path of the existing element used as placement reference. */
    val reference: String? = null,
    /** Contextual menu item to contribute. */
    val `_constant`: MenuElement,
) {
    /**
     * Field names here must match those of the mui::ContextualMenu structure, and nested values
     * are converted with the same parser context.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("position", position.toMpt(_mptContext_)),
                FieldValue("reference", reference.value),
                FieldValue("_constant", `_constant`.toMpt(_mptContext_)),
            ),
            mptType(_mptContext_),
        )

    companion object {
        val mptName: String = "mui::ContextualMenu"

        // Throws ClassCastException when the name does not resolve to a structured type.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

    }

}
