/*
 * Turns a Value into a PluginJar built solely from the supplied _constant path.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import okio.Path

@Suppress("UNCHECKED_CAST")
fun Value.toPluginJar(
_constant: Path,
matches__: (Value, Any?) -> Unit = { _, _ -> }
): PluginJar {
val kotlin__ = PluginJar(
_constant,
)
return kotlin__
}
