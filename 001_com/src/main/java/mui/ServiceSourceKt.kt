/*
 * Rebuilds a ServiceSource from an MPT Value by reading each field by name, the inverse of
 * ServiceSource.toMpt. Any non-null argument replaces the matching field, because of the elvis
 * checks. An empty list therefore also counts as an override, but passing null for extensions
 * cannot force a null result. After construction, matches__ receives the source value and the new
 * object.
 */
@file:JvmName("ServiceSourceKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import okio.Path

fun Value.toServiceSource(
    name: String? = null,
    extensions: List<String>? = null,
    model: List<Path>? = null,
    environment: List<Path>? = null,
    context: List<Path>? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ServiceSource {
    // name, model, environment and context are required fields, so if one is missing, v!! throws
    // NullPointerException.
    val nameValue = (name
        ?: run {
            val v = valueAt(
                "name",
            )
            v!!.asString
        })
    val effectiveExtensions = (extensions
        ?: run {
            val v = valueAt(
                "extensions",
            )
            
            // extensions is optional: both a missing field and an explicit NullValue give null,
            // while a list field holding "a" and "b" gives listOf("a", "b").
            if (v != null) {
                if (v != NullValue) v.asValueList.map { i0 ->
                    i0.asString
                } else null
            } else null
        })
    val modelValue = (model
        ?: run {
            val v = valueAt(
                "model",
            )
            v!!.asValueList.map { i0 ->
                i0.asPath
            }
        })
    val environmentValue = (environment
        ?: run {
            val v = valueAt(
                "environment",
            )
            v!!.asValueList.map { i0 ->
                i0.asPath
            }
        })
    val contextValue = (context
        ?: run {
            val v = valueAt(
                "context",
            )
            v!!.asValueList.map { i0 ->
                i0.asPath
            }
        })
    val kotlin__ = ServiceSource(
        name = nameValue,
        extensions = effectiveExtensions,
        model = modelValue,
        environment = environmentValue,
        context = contextValue,
    )
    // The callback runs only after every field has converted, so it never sees a partly built
    // object.
    matches__(this, kotlin__)
    return kotlin__
}
