/*
 * Defines the bottom-center alignment as a stateless singleton that encodes to a field-less
 * StructureValue and decodes from any Value without inspecting it.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object BottomCenter : Alignment {

  val mptName: String = "gui::BottomCenter"

  override fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue = StructureValue(
    emptyList(),
    mptType(_mptContext_),
  )

  fun converter(`value`: Value): BottomCenter = this

  /**
   * The cast throws ClassCastException if the context resolves the name to a type that is not
   * structured.
   */
  fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
      _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toBottomCenter(matches__: (Value, Any) -> Unit = { _, _ -> }): BottomCenter {
  val `variant` = BottomCenter
  matches__(this, `variant`)
  return `variant`
}
