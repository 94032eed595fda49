/*
 * Builds a MenuAction from a structured Value, with each non-null argument taking the place of the
 * field read from the value, then passes the source value and the new action to matches__.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import okio.Path

/**
 * label, op and experimental are read with !!, so a missing field with no argument throws; icon,
 * enable and mnemonic become null when the field is missing or NullValue. A null argument falls
 * back to the value's field.
 */
fun Value.toMenuAction(
    label: String? = null,
    icon: Path? = null,
    enable: OperationValue? = null,
    mnemonic: String? = null,
    op: OperationValue? = null,
    experimental: Boolean? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): MenuAction {
    // An explicit NullValue stands for an absent optional field
    return MenuAction(
        label = label ?: this.valueAt("label")!!.asString,
        icon = icon ?: this.valueAt("icon")?.let { if (it != NullValue) it.asPath else null },
        enable = enable ?: this.valueAt("enable")?.let { if (it != NullValue) it.asOperation else null },
        mnemonic = mnemonic ?: this.valueAt("mnemonic")?.let { if (it != NullValue) it.asString else null },
        op = op ?: this.valueAt("op")!!.asOperation,
        experimental = experimental ?: this.valueAt("experimental")!!.asBoolean,
    ).also { matches__(this, it) }
}
