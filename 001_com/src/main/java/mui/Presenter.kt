/*
 * Wraps an mpt operation together with a resolved type for use as a presenter, and writes it back
 * as a mui::Presenter structure.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * tType is carried only on the Kotlin side.
 */
data class Presenter(
val _operation: OperationValue,
val tType: ResolvedType
) {
  companion object {
    val mptName = "mui::Presenter"
    
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
  
  /**
   * Only _operation becomes a field, so tType is lost when this structure is converted back.
   */
  fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(FieldValue("_operation",_operation)),mptType(_mptContext_))
}
