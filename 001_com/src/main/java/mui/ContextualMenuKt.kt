/*
 * Converts a Value into a ContextualMenu, where each argument passed in takes precedence over the
 * matching field read from the value.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsString

fun Value.toContextualMenu(
    _constant: MenuElement,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    position: RelativePosition? = null,
    reference: String? = null,
): ContextualMenu {
    // If no position is passed, the "position" field must exist or the !! throws; a missing or
    // NullValue reference becomes null.
    return ContextualMenu(
        position = (position ?: valueAt("position")!!.toRelativePosition()),
        reference = (reference ?: valueAt("reference")?.let { if (it != NullValue) it.getAsString() else null }),
        _constant = _constant,
    )
}
