package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsString

/**
 * Builds a [VersionRange] from this value; each bound that is null is read from the field of the same name,
 * and [matches__] is called with this value and the result.
 */
public fun Value.toVersionRange(
    min: String? = null,
    max: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): VersionRange = VersionRange(min = min ?: valueAt("min")?.let{ if (it == NullValue) null else it.getAsString() }, max = max ?: valueAt("max")?.let{ if (it == NullValue) null else it.getAsString() }).also{ matches__(this, it) }
