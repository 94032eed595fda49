/*
 * Defines the bottom-start alignment singleton, encoded as a StructureValue with no fields whose
 * type is resolved from its mpt name on every toMpt call.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object BottomStart : Alignment {

  val mptName: String = "gui::BottomStart"

  override fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue = StructureValue(
    emptyList(),
    mptType(_mptContext_),
  )

  /**
   * Ignores value and returns the singleton, matching the shape of Alignment.converter.
   */
  fun converter(`value`: Value): BottomStart = this

  fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
      _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toBottomStart(matches__: (Value, Any) -> Unit = { _, _ -> }): BottomStart {
  val `variant` = BottomStart
  matches__(this, `variant`)
  return `variant`
}
