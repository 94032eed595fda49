/*
 * Builds a TextField from a Value, where each non-null argument overrides the field of the same
 * name. A missing text, onChange, enabled or modifier field fails at the !! assertion.
 */
package gui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString

fun Value.toTextField(
    text: String? = null,
    onChange: OperationValue? = null,
    enabled: Boolean? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any)->Unit = {_,_->}
): TextField {
        val text = (text)
            ?: this.valueAt("text")!!.asString
        val onChange = (onChange)
            ?: this.valueAt("onChange")!!.asOperation
        val enabled = (enabled)
            ?: this.valueAt("enabled")!!.asBoolean
        val modifier = (modifier)
            ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
        // An absent id field, or one holding NullValue, gives a null id instead of failing.
        val id = (id)
            ?: this.valueAt("id")
            ?.takeIf { it != NullValue }
            ?.let { it.asString }
    return TextField(
        text, onChange, enabled, modifier, id
    ).also {
        // matches__ gets the source value and the built widget, and the same callback is also
        // passed on to toModifier.
        matches__(this, it)
    }
}
