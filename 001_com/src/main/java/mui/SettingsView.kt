/*
 * Converts a SettingsView to and from the structured value named mui::Settings.view. toMpt writes
 * both integers as named fields and attaches the structured type looked up in the parser context.
 * toSettingsView reads the fields back under the same names, so a renamed field must change in
 * both places. converter exposes that reader as a plain function of a Value.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

public data class SettingsView(
    public val fontSize: Int,
    public val notificationLevel: Int,
) {
    public fun toMpt(`_mptContext_`: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue("fontSize", fontSize.value),
            FieldValue("notificationLevel", notificationLevel.value),
        ),
        mptType(`_mptContext_`),
    )

    public companion object {
        public val mptName: String = "mui::Settings.view"

        public fun converter(value: Value): SettingsView = value.toSettingsView()

        // The cast throws if the name resolves to anything other than a structured type, so toMpt
        // then fails instead of returning a value.
        public fun mptType(`_mptContext_`: MptParserContext): StructuredResolvedType =
            `_mptContext_`.typeForNamed(mptName) as StructuredResolvedType
    }
}

// Fields not given explicitly are read from the structure; matches__ receives the source value and the result.
public fun Value.toSettingsView(
    fontSize: Int? = null,
    notificationLevel: Int? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): SettingsView {
    val kotlin__ = SettingsView(
        fontSize ?: valueAt("fontSize")!!.asInt,
        notificationLevel ?: valueAt("notificationLevel")!!.asInt,
    )
    matches__(this, kotlin__)
    return kotlin__
}
