@file:JvmName("SplitKt")

package gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asReal
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

// Builds a Split from an MPT value: arguments left null are read from the value's fields,
// and matches__ is called with each source value and the object built from it.
@Suppress("NAME_SHADOWING")
fun Value.toSplit(children: List<Node>? = null, vertical: Boolean? = null, weights: List<Double>? = null, modifier: Modifier? = null, id: String? = null, matches__: (Value, Any) -> Unit = { value, created -> }) : Split  {
	val children = children ?: valueAt("children")!!.asValueList.map { it.toNode(matches__ = matches__) }
	val vertical = vertical ?: valueAt("vertical")!!.asBoolean
	// A missing weights field and an explicit NullValue both give null. A missing children,
	// vertical or modifier field throws instead.
	val weights = weights ?: valueAt("weights")?.let { if (it == com.sellefen.mpt.exe.value.NullValue) null else it.asValueList.map { it.asReal } }
	val modifier = modifier ?: valueAt("modifier")!!.toModifier(matches__ = matches__)
	val id = id ?: valueAt("id")?.let { if (it == com.sellefen.mpt.exe.value.NullValue) null else it.asString }
	val createdValue = Split(children, vertical, weights, modifier, id)

	// Children and modifier are converted first, so matches__ sees the nested values before it
	// sees this Split.
	matches__(this, createdValue)
	return createdValue
}
