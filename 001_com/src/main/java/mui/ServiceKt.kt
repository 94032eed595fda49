/*
 * Builds a Service only from the given BatchServiceDescription and tType, which defaults to
 * unresolved.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

fun Value.toService(
    _constant: BatchServiceDescription,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    tType: ResolvedType = unresolved
): Service {
    val result = Service(
        _constant,
        tType
    );
    return result
}
