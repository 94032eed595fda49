/*
 * Rebuilds an Environment from a structure value. Each non-null argument overrides the matching
 * field, and the caller always supplies _constant.
 */
@file:JvmName("EnvironmentKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import okio.Path

fun Value.toEnvironment(
    _constant: Path,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    name: String? = null,
    extensions: List<String>? = null,
    after: Path? = null
): Environment {

    // A missing name or extensions field throws at the non-null assertion. A missing after field
    // instead leaves the path null.
    val _name = name ?: valueAt("name")!!.asString
    val _extensions = extensions ?: valueAt("extensions")!!.asValueList.map { it.asString }
    // An explicit null value counts as an absent path
    val _after = after ?: valueAt("after")?.takeIf { it != NullValue }?.asPath

    val environment = Environment(
        _name, _extensions, _after, _constant
    )
    return environment
}
