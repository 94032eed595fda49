/*
 * Converts a keyboard shortcut, together with the operation it triggers, to and from the
 * structured value named mui::Shortcut. toMpt converts key, control, shift and alt, and stores
 * _operation unchanged as a fifth field. toShortcut reads the four plain fields back under the
 * same names. It never reads the operation from the structure, so the caller must supply it, and
 * the companion has no one-argument converter.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

public data class Shortcut(
    public val key: String,
    public val control: Boolean,
    public val shift: Boolean = false,
    public val alt: Boolean = false,
    public val _operation: OperationValue,
) {
    /**
     * Because shift and alt default to false, Shortcut("K", true, _operation = op) still writes
     * all five fields, with both modifiers false.
     */
    public fun toMpt(`_mptContext_`: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("key", key.value),
            FieldValue("control", control.value),
            FieldValue("shift", shift.value),
            FieldValue("alt", alt.value),
            FieldValue("_operation", _operation),
        ),
        mptType(`_mptContext_`),
    )

    public companion object {
        public val mptName: String = "mui::Shortcut"

        public fun mptType(`_mptContext_`: MptParserContext): StructuredResolvedType =
            `_mptContext_`.typeForNamed(mptName) as StructuredResolvedType
    }
}

// Fields not given explicitly are read from the structure; the operation is always supplied by the caller.
public fun Value.toShortcut(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    key: String? = null,
    control: Boolean? = null,
    shift: Boolean? = null,
    alt: Boolean? = null,
): Shortcut = Shortcut(
    key ?: valueAt("key")!!.asString,
    control ?: valueAt("control")!!.asBoolean,
    shift ?: valueAt("shift")!!.asBoolean,
    alt ?: valueAt("alt")!!.asBoolean,
    _operation,
)
