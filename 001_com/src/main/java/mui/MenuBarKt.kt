/*
 * Reads a MenuBar from a value, with each non-null argument taking the place of its field.
 * _constant always comes from the caller.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

/**
 * Position and both separator flags are read with !!, so a missing field with no argument throws.
 * Reference becomes a list of strings, or null when the field is missing or NullValue. Passing
 * false sets a flag, while null reads the value.
 */
fun Value.toMenuBar(
    _constant: MenuElement,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    position: RelativePosition? = null,
    reference: List<String>? = null,
    separatorBefore: Boolean? = null,
    separatorAfter: Boolean? = null,
): MenuBar {
    // An explicit NullValue stands for an absent optional field
    return MenuBar(
        position = position ?: this.valueAt("position")!!.toRelativePosition(),
        reference = reference ?: this.valueAt("reference")?.let { if (it != NullValue) it.asValueList.map { it.asString } else null },
        separatorBefore = separatorBefore ?: this.valueAt("separatorBefore")!!.asBoolean,
        separatorAfter = separatorAfter ?: this.valueAt("separatorAfter")!!.asBoolean,
        _constant = _constant,
    )
}
