/*
 * Models a menu entry whose children come from an operation value. toMpt writes its four fields
 * into a StructureValue typed by the context's mui::MenuDynamic type, and the companion converter
 * reads one back through toMenuDynamic.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuDynamic(
    val mnemonic: String? = null,
    val children: OperationValue,
    override val label: String,
    override val experimental: Boolean = false,
) : MenuElement {

    /**
     * Field names here must match the names toMenuDynamic reads with valueAt, or a round trip
     * through converter fails.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("mnemonic", mnemonic.value),
            FieldValue("children", children),
            FieldValue("label", label.value),
            FieldValue("experimental", experimental.value),
        ),
        mptType(_mptContext_),
    )

    companion object {
        /** Qualified MPT type name of this structure. */
        val mptName: String = "mui::MenuDynamic"

        fun converter(value: Value): MenuDynamic = value.toMenuDynamic()

        // The cast throws ClassCastException if the name resolves to a type that is not
        // structured.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
