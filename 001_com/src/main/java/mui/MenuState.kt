/*
 * Models a menu entry whose label depends on a state operation, and converts it both ways between
 * a Kotlin object and a runtime structured value. Reading goes through the companion converter,
 * which delegates to the toMenuState extension. Writing goes through toMpt, which emits one field
 * per property. Both directions look up the structured type by mptName in the parser context.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.value

import okio.Path

data class MenuState(
    val labelIfFalse: String,
    val state: OperationValue,
    val icon: Path? = null,
    val enable: OperationValue? = null,
    val mnemonic: String? = null,
    val op: OperationValue,
    override val label: String,
    override val experimental: Boolean = false
) : mui.MenuElement {
    companion object {
        /**
         * The conversion reads every required field from the value, so a value missing any of them
         * throws instead of returning a partial entry.
         */
        fun converter(value: com.sellefen.mpt.exe.value.Value): MenuState {
            return value.toMenuState()
        }

        val mptName = "mui::MenuState"

        fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.model.type.StructuredResolvedType {
            // The cast fails at runtime if the name resolves to anything other than a
            // StructuredResolvedType.
            return _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
        }
    }

    /**
     * The field names here must match the keys that toMenuState reads, so that a round trip keeps
     * every property. A null enable is written as NullValue directly, while icon and mnemonic go
     * through the imported value extension on their nullable types.
     */
    override fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.exe.value.StructureValue {
        return com.sellefen.mpt.exe.value.StructureValue(
            listOf(
                com.sellefen.mpt.exe.value.FieldValue("labelIfFalse", labelIfFalse.value),
                com.sellefen.mpt.exe.value.FieldValue("state", state),
                com.sellefen.mpt.exe.value.FieldValue("icon", icon.value),
                com.sellefen.mpt.exe.value.FieldValue("enable", enable ?: com.sellefen.mpt.exe.value.NullValue),
                com.sellefen.mpt.exe.value.FieldValue("mnemonic", mnemonic.value),
                com.sellefen.mpt.exe.value.FieldValue("op", op),
                com.sellefen.mpt.exe.value.FieldValue("label", label.value),
                com.sellefen.mpt.exe.value.FieldValue("experimental", experimental.value)
            ),
            mptType(_mptContext_)
        )
    }
}
