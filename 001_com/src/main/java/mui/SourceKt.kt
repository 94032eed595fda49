@file:JvmName("SourceKt")

package mui

import com.sellefen.mpt.exe.value.Value

fun Value.toSource(
    matches__: (Value, Any) -> Unit = {_, _ -> }
): Source = when(this.qualifiedName) {
    FileSource.mptName -> toFileSource(matches = matches__)
    ProjectSource.mptName -> toProjectSource(matches = matches__)
    NoSource.mptName -> toNoSource(matches = matches__)
    else -> throw IllegalArgumentException("Unknown Source type ${this.qualifiedName}")
}.also { matches__(this, it) }
