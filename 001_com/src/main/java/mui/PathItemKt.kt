/*
 * Rebuilds a PathItem from a structured value, preferring any non-null argument over the field of
 * the same name.
 */
@file:JvmName("PathItemKt")

package mui

import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString

/**
 * A missing path or uuid throws through !!, and a label or icon that is missing or NullValue
 * becomes null. matches__ then receives the source value and the result.
 */
fun com.sellefen.mpt.exe.value.Value.toPathItem(path: okio.Path? = null, uuid: String? = null, label: String? = null, icon: okio.Path? = null, matches__: (com.sellefen.mpt.exe.value.Value, Any) -> Unit = { _, _ -> }): mui.PathItem = mui.PathItem(
    path = path ?: this.valueAt("path")!!.getAsPath(),
    uuid = uuid ?: this.valueAt("uuid")!!.getAsString(),
    label = label ?: this.valueAt("label")?.let { if (it != com.sellefen.mpt.exe.value.NullValue) it.getAsString() else  null },
    icon = icon ?: this.valueAt("icon")?.let { if (it != com.sellefen.mpt.exe.value.NullValue) it.getAsPath() else  null }
).also { matches__(this, it) }
