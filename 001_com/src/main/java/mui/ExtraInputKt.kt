/*
 * Rebuilds an ExtraInput from a structure value, where any non-null argument takes the place of
 * the field read from the value.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString

@Suppress("unused")
public fun Value.toExtraInput(
    extension: String? = null,
    openEditor: Boolean? = null,
    addToProject: Boolean? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ExtraInput {
    // With no argument given, a missing field fails the !! check and throws.
    val __extension = extension ?: valueAt("extension")!!.asString
    val __openEditor = openEditor ?: valueAt("openEditor")!!.asBoolean
    val __addToProject = addToProject ?: valueAt("addToProject")!!.asBoolean
    return ExtraInput(
        extension = __extension,
        openEditor = __openEditor,
        addToProject = __addToProject
    )
        .also {
            // The callback gets the source value and the built record; by default it does nothing.
            matches__(this, it)
        }
}
