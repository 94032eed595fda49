/*
 * Builds a ResultItem from an interpreter Value, taking each field from its argument when given,
 * else from the same-named entry. A missing result or uuid fails on !!, while a missing or
 * NullValue label or icon becomes null.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

fun Value.toResultItem(
    result: ServiceResult? = null,
    uuid: String? = null,
    label: String? = null,
    icon: Path? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): ResultItem {
    val res = ResultItem(
        result = result ?: valueAt("result")!!.toServiceResult(matches__ = matches__),
        uuid = uuid ?: valueAt("uuid")!!.asString,
        label = label ?: valueAt("label")?.let { v -> if (v != NullValue) v.asString else null },
        icon = icon ?: valueAt("icon")?.let { v -> if (v != NullValue) v.asPath else null }
    )
    // The callback gets the source value and the built item, after the nested result conversion
    // has reported its own.
    matches__(this, res)
    return res
}
