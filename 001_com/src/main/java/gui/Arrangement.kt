/*
 * Maps arrangement variants to and from the mpt value model in the same way as Alignment. Each
 * variant encodes itself with toMpt, and toArrangement decodes a Value by its qualified name,
 * passing matches__ down to the chosen reader before reporting the variant itself.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface Arrangement {

  fun toMpt(
      _mptContext_: MptParserContext,
  ): StructureValue

  companion object {

    val mptName: String = "gui::Arrangement"

    fun converter(`value`: Value): Arrangement = value.toArrangement()

    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}

fun Value.toArrangement(matches__: (Value, Any) -> Unit = { _, _ -> }): Arrangement {
  val `variant` = when (qualifiedName) {
    Centered.mptName -> toCentered(matches__)
    SpacedAround.mptName -> toSpacedAround(matches__)
    SpacedBetween.mptName -> toSpacedBetween(matches__)
    // Passed by name, so matches__ binds to that parameter regardless of where it sits in
    // toSpacedBy.
    SpacedBy.mptName -> toSpacedBy(matches__ = matches__)
    else -> throw IllegalArgumentException("Unknown Arrangement type ${qualifiedName}")
  }
  matches__(this, `variant`)
  return `variant`
}
