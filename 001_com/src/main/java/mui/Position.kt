/*
 * Models a source location as a path with a line and column that both default to 1, and converts
 * it into the mpt value model under the name mui::Position.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class Position(val path: Path,
val line: Int = 1,
val column: Int = 1) {
  companion object {
    val mptName = "mui::Position"
    
    fun converter(value: Value): Position = value.toPosition()
    
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
  
  /**
   * Emits path, line and column as named fields in that order. The type comes from looking up
   * mptName in the context, and the cast in mptType throws ClassCastException if that name
   * resolves to a type that is not structured.
   */
  fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(FieldValue("path",path.value),
  FieldValue("line",line.value),
  FieldValue("column",column.value)),mptType(_mptContext_))
}
