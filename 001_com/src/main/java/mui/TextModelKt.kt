/*
 * Reads a TextModel from a Value, preferring any non-null argument over the named field.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

fun Value.toTextModel(
    path: Path? = null,
    name: String? = null,
    extension: String? = null,
    readOnly: Boolean? = null,
    content: String? = null,
    matches__: (Value, Any) -> Unit = { v, r -> },
): TextModel {
    // Only path is optional: when it is missing or NullValue it gives null. The other fields use
    // !! and throw when missing.
    val value = TextModel(
        path = path ?: this.valueAt("path").let { if (it != null && it != NullValue) it.asPath else null },
        name = name ?: this.valueAt("name")!!.asString,
        extension = extension ?: this.valueAt("extension")!!.asString,
        readOnly = readOnly ?: this.valueAt("readOnly")!!.asBoolean,
        content = content ?: this.valueAt("content")!!.asString
    )
    // matches__ receives the source and the built model; by default it does nothing.
    matches__(this, value)
    return value
}
