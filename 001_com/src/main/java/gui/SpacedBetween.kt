/*
 * Converts the field-less SpacedBetween singleton into an empty structure of its named type and
 * turns any value back into it without inspecting it.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object SpacedBetween : Arrangement {
	val mptName = "gui::SpacedBetween"

	fun converter(value: Value): SpacedBetween = this

	/**
	 * The cast throws if the named type is not structured.
	 */
	fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType

	override fun toMpt(_mptContext_: MptParserContext): StructureValue {
		return StructureValue(emptyList(), mptType(_mptContext_))
	}
}

fun Value.toSpacedBetween(matches__: (Value, Any) -> Unit = { _, _ -> }): SpacedBetween {
	return SpacedBetween.also { matches__(this, it) }
}
