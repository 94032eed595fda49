/*
 * Builds an OnStart from the supplied operation alone; the receiver value is not read.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value

public fun Value.toOnStart(
  _operation: OperationValue,
  matches__: (Value, Any?) -> Unit = { _, _ -> },
): OnStart = OnStart(_operation = _operation)
