/*
 * Maps a closed set of alignment variants to and from the mpt value model. Each variant builds its
 * own StructureValue through toMpt, while toAlignment reads a Value back by dispatching on its
 * qualified name and then reports the result through matches__.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface Alignment {

  fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue

  companion object {

    val mptName: String = "gui::Alignment"

    fun converter(`value`: Value): Alignment = value.toAlignment()

    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}

fun Value.toAlignment(matches__: (Value, Any) -> Unit = { _, _ -> }): Alignment {
  // Dispatch is by exact qualified name, and any other name throws before matches__ runs. The
  // variant readers also receive matches__, so a callback can see the same value reported twice,
  // as happens with the Bottom variants.
  val `variant` = when (qualifiedName) {
    TopStart.mptName -> toTopStart(matches__)
    TopCenter.mptName -> toTopCenter(matches__)
    TopEnd.mptName -> toTopEnd(matches__)
    CenterStart.mptName -> toCenterStart(matches__)
    Center.mptName -> toCenter(matches__)
    CenterEnd.mptName -> toCenterEnd(matches__)
    BottomStart.mptName -> toBottomStart(matches__)
    BottomCenter.mptName -> toBottomCenter(matches__)
    BottomEnd.mptName -> toBottomEnd(matches__)
    else -> throw IllegalArgumentException("Unknown Alignment type ${qualifiedName}")
  }
  matches__(this, `variant`)
  return `variant`
}
