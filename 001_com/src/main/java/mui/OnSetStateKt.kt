/*
 * Rebuilds an OnSetState from a value. A setter passed in is used as is; otherwise the receiver's
 * "setter" field is read, and if that field is missing the `!!` throws NullPointerException.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

public fun Value.toOnSetState(
  _operation: OperationValue,
  matches__: (Value, Any?) -> Unit = { _, _ -> },
  setter: OperationValue? = null,
  tType: ResolvedType = unresolved,
): OnSetState = OnSetState(setter = setter ?: this.valueAt("setter")!!.asOperation,
    _operation = _operation, tType = tType)
