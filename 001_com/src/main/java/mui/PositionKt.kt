/*
 * Builds a Position from an mpt value, letting callers override any field.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asInt
import com.sellefen.mpt.exe.value.asPath
import okio.Path

@Suppress("UNCHECKED_CAST")
fun Value.toPosition(
path: Path? = null,
line: Int? = null,
column: Int? = null,
matches__: (Value, Any) -> Unit = { _, _ -> }
): Position {
// Each non-null argument wins; otherwise valueAt must find the field or !! throws
// NullPointerException.
val kotlin__ = Position(
path ?: valueAt("path")!!.asPath,
line ?: valueAt("line")!!.asInt,
column ?: valueAt("column")!!.asInt
)
 // The callback sees the source value and the finished Position.
 matches__(this, kotlin__)
return kotlin__
}
