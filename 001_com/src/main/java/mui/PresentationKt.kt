/*
 * Rebuilds the right Presentation subtype from an mpt value, keyed by its qualified name.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import okio.Path

@Suppress("UNCHECKED_CAST")
fun Value.toPresentation(
label: String? = null,
tooltip: String? = null,
icon: Path? = null,
matches__: (Value, Any) -> Unit = { _, _ -> }
): Presentation {
// Field overrides and the callback are forwarded unchanged to the chosen subtype converter.
val kotlin__ = when(qualifiedName) {
ServicePresentation.mptName -> this.toServicePresentation(
label = label,
tooltip = tooltip,
icon = icon,
matches__ = matches__
)
SimplePresentation.mptName -> this.toSimplePresentation(
label = label,
tooltip = tooltip,
icon = icon,
matches__ = matches__
)
else -> throw IllegalArgumentException("Unknown Presentation type " + qualifiedName)
}
 matches__(this, kotlin__)
return kotlin__
}
