/*
 * Rebuilds a ResourceSet from an mpt Value, with explicit arguments overriding the value's fields
 * and _constant always supplied by the caller.
 */
@file:JvmName("ResourceSetKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

fun Value.toResourceSet(
    _constant: Path,
    matches__: (Value,Any?)->Unit = {_,_->},
    name: String? = null,
    after: Path? = null,
): ResourceSet {
    // Name is required: with no argument and no "name" field, the !! throws a
    // NullPointerException.
    val name:String = name ?: valueAt("name")!!.asString
    val after:Path? = after ?: valueAt("after")?.takeIf { it != NullValue }?.run {
        asPath
    }
    return ResourceSet(
        name  =  name,
        after  =  after,
        _constant = _constant
    )
}
