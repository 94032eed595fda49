/*
 * Builds an Intrisic from a Value, taking max from the argument or else the value's "max" field,
 * which throws if absent.
 */
package gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean

fun Value.toIntrisic(
	max: Boolean? = null,
	matches__: (value: Value, node: Any) -> Unit = { _, _ -> },
): Intrisic {
	val _max: Boolean = max ?: this.valueAt("max")!!.asBoolean
	return Intrisic(
		max = _max
	).also {
		matches__(this, it)
	}
}
