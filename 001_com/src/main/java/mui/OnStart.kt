/*
 * Wraps a single operation and converts it to a structure value with one "_operation" field, typed
 * by the entry the parser context holds for mui::OnStart.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import kotlin.collections.listOf

@StabilityInferred(parameters = 0) public data class OnStart(public val _operation: OperationValue) {
  public fun toMpt(_mptContext_: MptParserContext): StructureValue =
      StructureValue(listOf(FieldValue("_operation", _operation)), mptType(_mptContext_))

  public companion object {
    public val mptName: String = "mui::OnStart"

    // Looks the type up by name on each call, and the cast fails if the result is not structured.
    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}
