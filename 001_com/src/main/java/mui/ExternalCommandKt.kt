/*
 * Rebuilds an ExternalCommand from a structure value, preferring each non-null argument over the
 * matching field.
 */
@file:JvmName("ExternalCommandKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.asValueMap

fun Value.toExternalCommand(
    exe: String? = null,
    arguments: List<String>? = null,
    env: Map<String, String>? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): ExternalCommand {

    val _exe = exe ?: valueAt("exe")!!.asString
    val _arguments = arguments ?: valueAt("arguments")!!.asValueList.map { it.asString }
    // Each field read here must exist, or the non-null assertion throws. Every env entry's value
    // converts to a string.
    val _env = env ?: valueAt("env")!!.asValueMap.mapValues { it.value.asString }

    val externalCommand = ExternalCommand(
        _exe, _arguments, _env
    )
    // Called with the source value and the finished command before it is returned; the default
    // does nothing.
    matches__(this, externalCommand)
    return externalCommand
}
