/*
 * Models a menu entry identified by an id. It converts to an MPT StructureValue typed by the
 * context's mui::MenuExtra type, and converter reads one back through toMenuExtra.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuExtra(
    val id: String,
    override val label: String = id,
    override val experimental: Boolean = false,
) : MenuElement {

    override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("id", id.value),
            FieldValue("label", label.value),
            FieldValue("experimental", experimental.value),
        ),
        mptType(_mptContext_),
    )

    companion object {
        /** Qualified MPT type name of this structure. */
        val mptName: String = "mui::MenuExtra"

        fun converter(value: Value): MenuExtra = value.toMenuExtra()

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
