/*
 * Rebuilds a SearchMatch from an mpt Value, using any non-null argument in place of the stored
 * field.
 */
@file:JvmName("SearchMatchKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsInt
import com.sellefen.mpt.exe.value.getAsString

public fun Value.toSearchMatch(
    line: String? = null,
    start: Int? = null,
    end: Int? = null,
    absoluteOffset: Int? = null,
    position: Position? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): SearchMatch {
  // All five fields are required, and a missing one throws through !!; the callback is passed on
  // to toPosition before this match's own call at the end.
  return SearchMatch(
  line = line ?: valueAt("line")!!.getAsString(),
  start = start ?: valueAt("start")!!.getAsInt(),
  end = end ?: valueAt("end")!!.getAsInt(),
  absoluteOffset = absoluteOffset ?: valueAt("absoluteOffset")!!.getAsInt(),
  position = position ?: valueAt("position")!!.toPosition(matches__ = matches__),).also {
    matches__(this, it)
  }
}
