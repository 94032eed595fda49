/*
 * Dispatches an MPT Value to the matching Item converter by comparing its qualified type name
 * against each subtype's mptName, then hands the source value and the built item to a
 * caller-supplied callback.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import okio.Path

// Builds the concrete Item subtype matching the value's MPT type name.
fun Value.toItem(
    uuid: String? = null,
    label: String? = null,
    icon: Path? = null,
    matches: (Value, Any) -> Unit = { _, _ -> },
): Item {
    val result = when (qualifiedName) {
        ProjectItem.mptName -> toProjectItem(null, null,
            uuid, label, icon, matches)

        ResultItem.mptName -> toResultItem(null,
            uuid, label, icon, matches)

        PathItem.mptName -> toPathItem(null,
            uuid, label, icon, matches)

        SearchItem.mptName -> toSearchItem(null,
            uuid, label, icon, matches)

        OtherItem.mptName -> toOtherItem(label, null,
            null, null,
            uuid, icon, matches)

        InternalItem.mptName -> toInternalItem(null,
            label,
            uuid, icon, matches)

        else -> throw IllegalArgumentException("Unknown Item type ${this.qualifiedName}")
    }
    // The callback runs only after a successful conversion; an unrecognised type name throws
    // before it is reached.
    matches(this, result)
    return result
}
