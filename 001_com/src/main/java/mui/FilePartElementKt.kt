/*
 * Rebuilds a FilePartElement from a structure value, where any non-null argument takes the place
 * of the matching field.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

public fun Value.toFilePartElement(
    path: Path? = null,
    name: String? = null,
    line: Int? = null,
    icon: Path? = null,
    uuid: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): FilePartElement {
    // A missing path, name, line or uuid field throws through !! unless its argument is given.
    val __path = path ?: valueAt("path")!!.asPath
    val __name = name ?: valueAt("name")!!.asString
    val __line = line ?: valueAt("line")!!.asInt
    // A missing or null icon field yields no icon
    val __icon = icon ?: valueAt("icon")?.let { if (it != NullValue) it.asPath else null }
    val __uuid = uuid ?: valueAt("uuid")!!.asString
    return FilePartElement(
        path = __path,
        name = __name,
        line = __line,
        icon = __icon,
        uuid = __uuid
    )
        .also {
            // matches__ gets the source value and the built element; by default it does nothing.
            matches__(this, it)
        }
}
