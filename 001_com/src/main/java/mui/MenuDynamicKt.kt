/*
 * Builds a MenuDynamic from a structure value, where each non-null argument overrides the matching
 * field and skips reading it.
 */
@file:JvmName("MenuDynamicKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString

@Suppress("USELESS_CAST")
public fun Value.toMenuDynamic(
  mnemonic: String? = null,
  children: OperationValue? = null,
  label: String? = null,
  experimental: Boolean? = null,
  matches__: (Value, Any) -> Unit = { _, _ -> },
): MenuDynamic {
  // A missing or null mnemonic field yields no mnemonic
  val mnemonicValue = mnemonic ?: run {
    val value = valueAt("mnemonic")
    value?.let { if (it == NullValue) null else it.asString }
  }
  val childrenValue = children ?: run {
    // Unlike mnemonic, a missing children field makes the !! throw NullPointerException; label and
    // experimental below behave the same way.
    val value = valueAt("children")!!
    value.asOperation
  }
  val labelValue = label ?: run {
    val value = valueAt("label")!!
    value.asString
  }
  val experimentalValue = experimental ?: run {
    val value = valueAt("experimental")!!
    value.asBoolean
  }
  val result = MenuDynamic(mnemonicValue, childrenValue, labelValue, experimentalValue)
  // The callback receives the source value and the built result only after construction succeeds.
  matches__(this, result)
  return result
}
