/*
 * Rebuilds an OtherItem from a structured value, reading each field by name unless an argument
 * supplies it.
 */
@file:JvmName("OtherItemKt")

package mui

import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString

/**
 * A null argument falls back to the field, so passing null cannot force a null. A missing
 * children, onClick or uuid throws through !!, while a label, key or icon that is missing or
 * NullValue becomes null. After construction, matches__ receives the source value and the new
 * item.
 */
fun com.sellefen.mpt.exe.value.Value.toOtherItem(label: String? = null, key: com.sellefen.mpt.exe.value.Value? = null, children: com.sellefen.mpt.exe.value.OperationValue? = null, onClick: com.sellefen.mpt.exe.value.OperationValue? = null, uuid: String? = null, icon: okio.Path? = null, matches__: (com.sellefen.mpt.exe.value.Value, Any) -> Unit = { _, _ -> }): mui.OtherItem = mui.OtherItem(
    label = label ?: this.valueAt("label")?.let { if (it != com.sellefen.mpt.exe.value.NullValue) it.getAsString() else  null },
    key = key ?: this.valueAt("key")?.let { if (it != com.sellefen.mpt.exe.value.NullValue) it else  null },
    children = children ?: this.valueAt("children")!!.getAsOperation(),
    onClick = onClick ?: this.valueAt("onClick")!!.getAsOperation(),
    uuid = uuid ?: this.valueAt("uuid")!!.getAsString(),
    icon = icon ?: this.valueAt("icon")?.let { if (it != com.sellefen.mpt.exe.value.NullValue) it.getAsPath() else  null }
).also { matches__(this, it) }
