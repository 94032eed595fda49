/*
 * Decodes an mpt value into a Column, taking each field from its argument when given and otherwise
 * reading it from the value by name. Nested parts are decoded by their own to* functions with the
 * same matches__ callback, which fires for the Column last.
 */
package gui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

public fun Value.toColumn(
    children: List<Node>? = null, 
    arrangement: Arrangement? = null, 
    alignment: Alignment? = null, 
    modifier: Modifier? = null, 
    id: String? = null, 
    matches__ : (Value, Any) -> Unit = { v, s -> }, 
) : Column {
    // A missing required field fails with NullPointerException from !!.
    val children__ = children ?: valueAt("children")!!.asValueList.map { _kotlin__0 ->_kotlin__0.toNode(matches__ = matches__)}
    val arrangement__ = arrangement ?: valueAt("arrangement")!!.toArrangement(matches__ = matches__)
    val alignment__ = alignment ?: valueAt("alignment")!!.toAlignment(matches__ = matches__)
    val modifier__ = modifier ?: valueAt("modifier")!!.toModifier(matches__ = matches__)
    // A stored null value maps to a null id
    val id__ = id ?: valueAt("id")?.let { _kotlin__0 -> if (_kotlin__0 != NullValue) _kotlin__0.asString else null }
    val kotlin__ = Column(children__, arrangement__, alignment__, modifier__, id__)
    matches__(this, kotlin__)
    return kotlin__
    
}
