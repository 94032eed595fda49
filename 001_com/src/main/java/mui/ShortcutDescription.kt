/*
 * Converts a key with control, shift and alt flags to and from the structured value named
 * mui::ShortcutDescription. toMpt writes the four fields under fixed names, along with the type
 * resolved from the parser context. toShortcutDescription reads them back under the same names, so
 * both lists of names must stay in step. converter wraps the reader with all its defaults, giving
 * a plain Value-to-object function.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

public data class ShortcutDescription(
    public val key: String,
    public val control: Boolean,
    public val shift: Boolean = false,
    public val alt: Boolean = false,
) {
    public fun toMpt(`_mptContext_`: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("key", key.value),
            FieldValue("control", control.value),
            FieldValue("shift", shift.value),
            FieldValue("alt", alt.value),
        ),
        mptType(`_mptContext_`),
    )

    public companion object {
        public val mptName: String = "mui::ShortcutDescription"

        public fun converter(value: Value): ShortcutDescription = value.toShortcutDescription()

        public fun mptType(`_mptContext_`: MptParserContext): StructuredResolvedType =
            `_mptContext_`.typeForNamed(mptName) as StructuredResolvedType
    }
}

// Fields not given explicitly are read from the structure; matches__ receives the source value and the result.
public fun Value.toShortcutDescription(
    key: String? = null,
    control: Boolean? = null,
    shift: Boolean? = null,
    alt: Boolean? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ShortcutDescription {
    // Explicit arguments take precedence over the structure, so toShortcutDescription(key = "K")
    // keeps "K" and reads only control, shift and alt. If valueAt returns null for a field that is
    // read, the !! throws.
    val kotlin__ = ShortcutDescription(
        key ?: valueAt("key")!!.asString,
        control ?: valueAt("control")!!.asBoolean,
        shift ?: valueAt("shift")!!.asBoolean,
        alt ?: valueAt("alt")!!.asBoolean,
    )
    matches__(this, kotlin__)
    return kotlin__
}
