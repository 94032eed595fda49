/*
 * Pairs a setter operation with an operation and a resolved type, and turns them into a structure
 * value whose type comes from looking up mui::OnSetState in a parser context. Only setter and
 * _operation become fields, so tType is not carried into the structure.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import kotlin.collections.listOf

@StabilityInferred(parameters = 1) public data class OnSetState(public val setter: OperationValue,
    public val _operation: OperationValue, public val tType: ResolvedType) {
  public fun toMpt(_mptContext_: MptParserContext): StructureValue {
    return StructureValue(listOf(FieldValue("setter", setter), FieldValue("_operation",
        _operation)), mptType(_mptContext_))
  }

  public companion object {
    public val mptName: String = "mui::OnSetState"

    /**
     * The cast throws ClassCastException if the type found under this name is not structured.
     */
    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}
