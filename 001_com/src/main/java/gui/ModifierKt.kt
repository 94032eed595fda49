/*
 * Reads a Modifier from a Value, preferring each non-null argument over the matching field. Width
 * and height go through toSize with the same matches__ callback.
 */
package gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asInt

fun Value.toModifier(
	padding: Int? = null,
	width: Size? = null,
	height: Size? = null,
	matches__: (value: Value, node: Any) -> Unit = { _, _ -> },
): Modifier {
	// A missing field throws through !! only when no override is given, because the elvis operator
	// skips the lookup.
	val _padding: Int = padding ?: this.valueAt("padding")!!.asInt
	val _width: Size = width ?: (this.valueAt("width")!!.toSize(
			matches__ = matches__
		))
	val _height: Size = height ?: (this.valueAt("height")!!.toSize(
			matches__ = matches__
		))
	return Modifier(
		padding = _padding,
		width = _width,
		height = _height
	).also {
		// matches__ sees the nested sizes before this modifier.
		matches__(this, it)
	}
}
