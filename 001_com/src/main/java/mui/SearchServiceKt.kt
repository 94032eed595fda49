/*
 * Builds a SearchService from arguments supplied by the caller, with tType defaulting to
 * unresolved.
 */
@file:JvmName("SearchServiceKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

public fun Value.toSearchService(
   _constant: SearchDescription,
   matches__: (Value, Any?) -> Unit = { _, _ -> },
   tType: ResolvedType = unresolved
): SearchService {
  return SearchService(
  _constant = _constant,
  tType = tType,)
}
