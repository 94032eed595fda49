/*
 * Describes a menu entry that runs an operation, with optional icon, enable operation and
 * mnemonic, and converts it to an MPT structure value of the named type mui::MenuAction.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

// public type mui::MenuAction
data class MenuAction(
    override val label: String,

    val icon: Path? = null,

    val enable: OperationValue? = null,

    val mnemonic: String? = null,

    val op: OperationValue,

    override val experimental: Boolean = false
) : MenuElement {
    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(
        buildList {
            // Fields are added in the same order as the constructor parameters.
            this += FieldValue("label", label.value)
            this += FieldValue("icon", icon.value)
            // enable is already an MPT operation value, so it is stored as is, and NullValue
            // stands in when it is absent.
            this += FieldValue("enable", enable ?: NullValue)
            this += FieldValue("mnemonic", mnemonic.value)
            // op is required and already an MPT value, so it needs no conversion or null handling.
            this += FieldValue("op", op)
            this += FieldValue("experimental", experimental.value)
        },
        mptType(_mptContext_)
    )

    companion object {
        val mptName = "mui::MenuAction"
        // converter maps a generic Value back into a MenuAction through toMenuAction.
        fun converter(value: Value) = value.toMenuAction()
        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
