@file:JvmName("TreeRootKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString

/**
 * Convertit une valeur MPT en TreeRoot.
 *
 * view / after sont lus dans les champs de la valeur si [view] / [after]
 * ne sont pas fournis explicitement.
 * [_operation] est toujours fourni via le paramètre.
 */
fun Value.toTreeRoot(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    view: String? = null,
    after: OperationValue? = null,
): TreeRoot {
    // Explicit arguments win over stored fields. A missing view field throws NullPointerException,
    // and a missing or NullValue after becomes null. matches__ is never called here.
    return TreeRoot(
        view = view ?: valueAt("view")!!.asString,
        after = after ?: (valueAt("after")?.let { if (it != NullValue) it.asOperation else null }),
        _operation = _operation,
    )
}
