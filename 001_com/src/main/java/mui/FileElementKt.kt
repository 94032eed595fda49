/*
 * Reads path and uuid from a structure value into a FileElement, with non-null arguments taking
 * their place. The uuid is always passed explicitly, so newUuid is not called.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

public fun Value.toFileElement(
    path: Path? = null,
    uuid: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): FileElement {
    val __path = path ?: valueAt("path")!!.asPath
    val __uuid = uuid ?: valueAt("uuid")!!.asString
    return FileElement(
        path = __path,
        uuid = __uuid
    )
        .also {
            matches__(this, it)
        }
}
