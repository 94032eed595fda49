/*
 * Represents the Auto size as a field-less singleton. toMpt emits an empty StructureValue whose
 * type is looked up by name in the context on each call, and reading any Value back yields the
 * same object.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object Auto : Size {

  val mptName: String = "gui::Auto"

  override fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue = StructureValue(
    emptyList(),
    mptType(_mptContext_),
  )

  fun converter(`value`: Value): Auto = this

  fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
      _mptContext_.typeForNamed(mptName) as StructuredResolvedType
}

fun Value.toAuto(matches__: (Value, Any) -> Unit = { _, _ -> }): Auto {
  val `variant` = Auto
  matches__(this, `variant`)
  return `variant`
}
