@file:JvmName("BoxKt")

package gui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

// Arguments given explicitly take precedence over the fields read from this value;
// matches__ is invoked with this value and the resulting Box.
public fun Value.toBox(children: List<Node>? = null, alignment: Alignment? = null, modifier: Modifier? =
        null, id: String? = null, matches__: (Value, Any) -> Unit = { _, _ -> }): Box {
    // Without an argument, a missing children, alignment or modifier field fails the !! with a
    // NullPointerException.
    val childrenKt = children ?: this.valueAt("children")!!.asValueList.map { it.toNode(matches__ = matches__) }
    val alignmentKt = alignment ?: this.valueAt("alignment")!!.toAlignment(matches__)
    val modifierKt = modifier ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
    // The id field is optional: an absent field and NullValue both give null.
    val idKt = id ?: this.valueAt("id")?.let { if (it != NullValue) it.asString else null }
    val kotlinBox = Box(children = childrenKt, alignment = alignmentKt, modifier = modifierKt, id = idKt)
    // Children call matches__ during their own conversion, so they are reported before this Box.
    matches__(this, kotlinBox)
    return kotlinBox
}
