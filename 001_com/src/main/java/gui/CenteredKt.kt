/*
 * Returns Centered for any value, after notifying matches__ of the pair.
 */
package gui

import com.sellefen.mpt.exe.value.Value

public fun Value.toCentered(matches__ : (Value, Any) -> Unit = { v, s -> }) : Centered {
    val kotlin__ = Centered
    matches__(this, kotlin__)
    return kotlin__
    
}
