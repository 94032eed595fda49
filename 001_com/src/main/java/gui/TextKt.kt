/*
 * Converts a Value into a Text, preferring each non-null argument over the matching field. The
 * text and modifier fields must exist, while a missing or NullValue id yields null.
 */
package gui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString

fun Value.toText(
    text: String? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any)->Unit = {_,_->}
): Text {
        val text = (text)
            ?: this.valueAt("text")!!.asString
        val modifier = (modifier)
            ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
        val id = (id)
            ?: this.valueAt("id")
            ?.takeIf { it != NullValue }
            ?.let { it.asString }
    return Text(
        text, modifier, id
    ).also {
        matches__(this, it)
    }
}
