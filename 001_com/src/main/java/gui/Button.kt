/*
 * Models a clickable GUI node with one child, an onClick operation, an enabled flag that defaults
 * to true, a modifier and an optional id. It converts to and from MPT values. toMpt converts the
 * child and the modifier recursively and types the structure by looking up gui::Button in the
 * parser context.
 */
package gui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(parameters = 0)
public data class Button(public val child: Node, public val onClick: OperationValue, public val
        enabled: Boolean = true, public override val modifier: Modifier = Modifier(), public override val
        id: String? = null) : Node {
    /**
     * onClick is already an MPT OperationValue, so it is stored unchanged.
     */
    public override fun toMpt(_mptContext_: MptParserContext): StructureValue =
            StructureValue(listOf(FieldValue("child", child.toMpt(_mptContext_)), FieldValue("onClick",
            onClick), FieldValue("enabled", enabled.value), FieldValue("modifier", modifier.toMpt(_mptContext_)),
            FieldValue("id", id.value)), mptType(_mptContext_))

    public companion object {
        public val mptName: String = "gui::Button"

        // No overrides are passed, so every field comes from the value itself.
        public fun converter(value: Value): Button = value.toButton()

        // Throws if the name resolves to a type that is not structured.
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
                _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
