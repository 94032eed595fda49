/*
 * Builds a MenuExtra from a structure value, taking each field from its argument when non-null and
 * otherwise from the value, then reports the pair to matches__.
 */
@file:JvmName("MenuExtraKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString

@Suppress("USELESS_CAST")
public fun Value.toMenuExtra(
  id: String? = null,
  label: String? = null,
  experimental: Boolean? = null,
  matches__: (Value, Any) -> Unit = { _, _ -> },
): MenuExtra {
  val idValue = id ?: run {
    val value = valueAt("id")!!
    value.asString
  }
  val labelValue = label ?: run {
    // A missing label field throws here, so the constructor's fallback to id is never reached.
    val value = valueAt("label")!!
    value.asString
  }
  val experimentalValue = experimental ?: run {
    val value = valueAt("experimental")!!
    value.asBoolean
  }
  val result = MenuExtra(idValue, labelValue, experimentalValue)
  matches__(this, result)
  return result
}
