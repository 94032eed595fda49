/*
 * Converts a Value into a ContextualMenuContributor, where each argument passed in takes
 * precedence over the matching field read from the value.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

fun Value.toContextualMenuContributor(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    after: OperationValue? = null,
    tType: ResolvedType = unresolved,
): ContextualMenuContributor {
    // A missing or NullValue "after" field yields a null after, while _operation and tType come
    // only from the arguments.
    return ContextualMenuContributor(
        after = (after ?: valueAt("after")?.let { if (it != NullValue) it.getAsOperation() else null }),
        _operation = _operation,
        tType = tType,
    )
}
