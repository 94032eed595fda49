/*
 * Rebuilds a SearchItem from an mpt Value, with optional per-field overrides and a callback that
 * is told of each object built.
 */
@file:JvmName("SearchItemKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import okio.Path

public fun Value.toSearchItem(
    search: SearchMatch? = null,
    uuid: String? = null,
    label: String? = null,
    icon: Path? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): SearchItem {
  // A non-null argument wins over the stored field; a missing search or uuid throws through !!,
  // while a missing or NullValue label or icon becomes null.
  return SearchItem(
  search = search ?: valueAt("search")!!.toSearchMatch(matches__ = matches__),
  uuid = uuid ?: valueAt("uuid")!!.getAsString(),
  label = label ?: valueAt("label")?.let { if (it == NullValue) null else (it.getAsString()) },
  icon = icon ?: valueAt("icon")?.let { if (it == NullValue) null else (it.getAsPath()) },).also {
    // Fires after the nested match's callback, because that match is built while the arguments are
    // evaluated.
    matches__(this, it)
  }
}
