/*
 * Defines the shared label, optional tooltip and optional icon of the presentation variants. Each
 * variant converts itself with toMpt, and converter goes the other way through toPresentation.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

/**
 * Being sealed, every implementation lives in this module, so toPresentation can cover them by mpt
 * name.
 */
sealed interface Presentation {
  val label: String
  val tooltip: String?
  val icon: Path?

  fun toMpt(_mptContext_: MptParserContext): StructureValue
  
  companion object {
    val mptName = "mui::Presentation"
    
    fun converter(value: Value): Presentation = value.toPresentation()
    
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}
