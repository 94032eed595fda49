/*
 * Builds an InteractiveService from a constant description and three resolved types.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

fun Value.toInteractiveService(
    _constant: InteractiveServiceDescription,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    rType: ResolvedType = unresolved,
    hType: ResolvedType = unresolved,
    dType: ResolvedType = unresolved
): InteractiveService {
    // Any type the caller omits is passed as unresolved.
    return InteractiveService(_constant, rType, hType, dType)
}
