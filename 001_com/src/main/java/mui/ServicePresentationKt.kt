package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsBoolean
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getAsValueList

import okio.Path

/** Reads a [ServicePresentation] from an MPT value; any argument given replaces the matching field. */
public fun Value.toServicePresentation(
    categories: List<String>? = null,
    presentRun: Boolean? = null,
    detailed: Boolean? = null,
    shortcut: ShortcutDescription? = null,
    label: String? = null,
    tooltip: String? = null,
    icon: Path? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ServicePresentation = ServicePresentation(
    categories ?: valueAt("categories")!!.getAsValueList().map { it.getAsString() },
    presentRun ?: valueAt("presentRun")!!.getAsBoolean(),
    detailed ?: valueAt("detailed")!!.getAsBoolean(),
    shortcut ?: valueAt("shortcut")?.takeIf { it != NullValue }?.toShortcutDescription(matches__ = matches__),
    label ?: valueAt("label")!!.getAsString(),
    tooltip ?: valueAt("tooltip")?.takeIf { it != NullValue }?.getAsString(),
    icon ?: valueAt("icon")?.takeIf { it != NullValue }?.getAsPath(),
).also { matches__(this, it) }
