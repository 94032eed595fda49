/*
 * Maps a string value back to the TabName with exactly that text, or throws.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString

fun Value.toTabName(): TabName {
    val text = this.asString
    return TabName.entries.find {
        it.text == text
    } ?: throw Throwable("TabName entry not found: " + text)
}
