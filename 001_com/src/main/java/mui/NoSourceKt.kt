@file:JvmName("NoSourceKt")

package mui

import com.sellefen.mpt.exe.value.asBoolean

// Fields not passed in are read from this value.
fun com.sellefen.mpt.exe.value.Value.toNoSource(
    unique: Boolean? = null,
    matches__: (com.sellefen.mpt.exe.value.Value, Any) -> Unit = { _, _ -> }
): NoSource {
    // A missing unique field throws NullPointerException unless unique is passed in.
    val ret = NoSource(
        unique ?: this.valueAt("unique")!!.asBoolean
    )
    matches__(this, ret)
    return ret
}
