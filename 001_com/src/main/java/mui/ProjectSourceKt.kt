/*
 * Builds a ProjectSource from an mpt Value, preferring an explicit extensions argument over the
 * value's field, then passes the source value and result to matches__.
 */
@file:JvmName("ProjectSourceKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

fun Value.toProjectSource(
    extensions: List<String>? = null,
    matches__: (Value,Any)->Unit = {_,_->},
): ProjectSource {
    // A missing or NullValue field leaves extensions null, and each list element is read as a
    // string.
    val extensions:List<String>? = extensions ?: valueAt("extensions")?.takeIf { it != NullValue }?.run {
        asValueList.map {  it.asString }
    }
    return ProjectSource(
        extensions  =  extensions,
    ).also{ matches__(this,it) }
}
