/*
 * Builds a SimplePresentation from an mpt value. Each non-null argument overrides the matching
 * field, and matches__ is then called with the source value and the result.
 */
@file:JvmName("SimplePresentationKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import okio.Path

fun Value.toSimplePresentation(
    label: String? = null,
    tooltip: String? = null,
    icon: Path? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): SimplePresentation {
    val result = SimplePresentation(
        label = label ?: this.valueAt("label")!!.getAsString(),
        tooltip = tooltip ?: this.valueAt("tooltip")?.let { if(it == NullValue) null else it.getAsString() },
        icon = icon ?: this.valueAt("icon")?.let { if(it == NullValue) null else it.getAsPath() },
    )
    matches__(this, result)
    return result
}
