@file:JvmName("FileSourceKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

fun Value.toFileSource(
    extensions: List<String>? = null, matches__: (Value, Any) -> Unit = { _, _ -> }
): FileSource {
    // Fall back to the "extensions" field of this value when no list is given
    val resolvedExtensions = extensions ?: valueAt("extensions")?.let {
        // An explicit NullValue field gives null, as a missing field does; any other value must be
        // a list of strings.
        if (it != NullValue) {
            it.asValueList.map { item ->
                item.asString
            }
        } else {
            null
        }
    }
    // The callback sees the source value and the built result.
    return FileSource(resolvedExtensions).also { matches__(this, it) }
}
