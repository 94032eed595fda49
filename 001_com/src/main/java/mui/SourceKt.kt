/*
 * Dispatches a value by its qualified name to the matching source converter, and throws
 * IllegalArgumentException for any unlisted name.
 */
@file:JvmName("SourceKt")

package mui

import com.sellefen.mpt.exe.value.Value

/**
 * matches__ is passed to the chosen converter and also called again here on the result.
 */
fun Value.toSource(
    matches__: (Value, Any) -> Unit = {_, _ -> }
): Source = when(this.qualifiedName) {
    FileSource.mptName -> toFileSource(matches__ = matches__)
    ProjectSource.mptName -> toProjectSource(matches__ = matches__)
    NoSource.mptName -> toNoSource(matches__ = matches__)
    else -> throw IllegalArgumentException("Unknown Source type ${this.qualifiedName}")
}.also { matches__(this, it) }
