/*
 * Converts any value to the CenterEnd singleton, reporting the pair to matches__.
 */
package gui

import com.sellefen.mpt.exe.value.Value

public fun Value.toCenterEnd(matches__ : (Value, Any) -> Unit = { v, s -> }) : CenterEnd {
    val kotlin__ = CenterEnd
    matches__(this, kotlin__)
    return kotlin__
    
}
