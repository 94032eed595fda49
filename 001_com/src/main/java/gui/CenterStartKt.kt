/*
 * Maps any value to CenterStart unread and passes both to matches__.
 */
package gui

import com.sellefen.mpt.exe.value.Value

public fun Value.toCenterStart(matches__ : (Value, Any) -> Unit = { v, s -> }) : CenterStart {
    val kotlin__ = CenterStart
    matches__(this, kotlin__)
    return kotlin__
    
}
