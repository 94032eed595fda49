/*
 * Builds a Presenter from an explicit operation, taking its type from the caller.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

@Suppress("UNCHECKED_CAST")
fun Value.toPresenter(
_operation: OperationValue,
matches__: (Value, Any?) -> Unit = { _, _ -> },
tType: ResolvedType = unresolved
): Presenter {
// tType falls back to unresolved when the caller supplies none.
val kotlin__ = Presenter(
_operation,
tType
)
return kotlin__
}
