/*
 * Maps a field-less Arrangement singleton to an empty structure of its named type, and any value
 * back to that singleton without reading it.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

object SpacedAround : Arrangement {
	val mptName = "gui::SpacedAround"

	fun converter(value: Value): SpacedAround = this

	fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType

	override fun toMpt(_mptContext_: MptParserContext): StructureValue {
		return StructureValue(emptyList(), mptType(_mptContext_))
	}
}

/**
 * Reports the source and the singleton to matches__ before returning the singleton.
 */
fun Value.toSpacedAround(matches__: (Value, Any) -> Unit = { _, _ -> }): SpacedAround {
	return SpacedAround.also { matches__(this, it) }
}
