/*
 * Defines the bottom-end alignment singleton. toMpt produces an empty structure of the
 * gui::BottomEnd type, and toBottomEnd returns the same instance for any input.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object BottomEnd : Alignment {

  val mptName: String = "gui::BottomEnd"

  override fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue = StructureValue(
    emptyList(),
    mptType(_mptContext_),
  )

  fun converter(`value`: Value): BottomEnd = this

  fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
      _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toBottomEnd(matches__: (Value, Any) -> Unit = { _, _ -> }): BottomEnd {
  val `variant` = BottomEnd
  // Reports the match here, and toAlignment reports it again after this returns.
  matches__(this, `variant`)
  return `variant`
}
