/*
 * Builds a ServicesTabContributor, with _operation always taken from the caller and never read
 * from the value. after comes from the argument when non-null, or else from the "after" field,
 * where an absent field and NullValue both give null.
 */
@file:JvmName("ServicesTabContributorKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation

fun Value.toServicesTabContributor(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    after: OperationValue? = null,
): ServicesTabContributor {
    val afterValue = (after
        ?: run {
            val v = valueAt(
                "after",
            )
            
            if (v != null) {
                if (v != NullValue) v.asOperation else null
            } else null
        })
    return ServicesTabContributor(
        after = afterValue,
        _operation = _operation,
    )
}
