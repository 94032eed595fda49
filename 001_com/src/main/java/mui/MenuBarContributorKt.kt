/*
 * Reads a MenuBarContributor from a value. Only after is taken from the value, and a missing field
 * or NullValue gives null. _operation always comes from the caller.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation

fun Value.toMenuBarContributor(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    after: OperationValue? = null,
): MenuBarContributor {
    // An explicit NullValue stands for an absent optional field
    return MenuBarContributor(
        after = after ?: this.valueAt("after")?.let { if (it != NullValue) it.asOperation else null },
        _operation = _operation,
    )
}
