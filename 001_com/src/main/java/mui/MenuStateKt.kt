/*
 * Builds a MenuState from a runtime Value, letting the caller override any field and then report
 * the source and the result through the matches__ callback.
 */
@file:JvmName("MenuStateKt")

package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString

import okio.Path

// Fields not passed in are read from this value; an MPT null maps to a Kotlin null for optional fields.
fun com.sellefen.mpt.exe.value.Value.toMenuState(
    labelIfFalse: String? = null,
    state: OperationValue? = null,
    icon: Path?? = null,
    enable: OperationValue?? = null,
    mnemonic: String?? = null,
    op: OperationValue? = null,
    label: String? = null,
    experimental: Boolean? = null,
    matches__: (com.sellefen.mpt.exe.value.Value, Any) -> Unit = { _, _ -> }
): MenuState {
    // Required fields use !!, so an absent key throws NullPointerException. Optional fields use
    // ?., so an absent key and a NullValue both give null. Because Path?? is just Path?, passing
    // null for icon still falls back to the stored field.
    val ret = MenuState(
        labelIfFalse ?: this.valueAt("labelIfFalse")!!.asString,
        state ?: this.valueAt("state")!!.asOperation,
        icon ?: this.valueAt("icon")?.let { if (it == com.sellefen.mpt.exe.value.NullValue) null else it.asPath },
        enable ?: this.valueAt("enable")?.let { if (it == com.sellefen.mpt.exe.value.NullValue) null else it.asOperation },
        mnemonic ?: this.valueAt("mnemonic")?.let { if (it == com.sellefen.mpt.exe.value.NullValue) null else it.asString },
        op ?: this.valueAt("op")!!.asOperation,
        label ?: this.valueAt("label")!!.asString,
        experimental ?: this.valueAt("experimental")!!.asBoolean
    )
    // The callback runs only after construction has succeeded, with the original value and the new
    // object. By default it does nothing.
    matches__(this, ret)
    return ret
}
