package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString

// public type mui::License
@Suppress("UNCHECKED_CAST")
fun Value.toLicense(identifier: String? = null, product: String? = null, token: String? = null, matches__: ((Value, Any) -> Unit) = { _, _ -> }): License =
    License(
        identifier = identifier ?: valueAt("identifier")!!.asString,
        product = product ?: valueAt("product")!!.asString,
        token = token ?: valueAt("token")!!.asString
    ).also { transient -> matches__(this, transient) }
