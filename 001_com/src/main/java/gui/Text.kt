/*
 * Text is a GUI node that carries a string plus the shared modifier and id, and maps to an MPT
 * structure whose type comes from the parser context.
 */
package gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value

data class Text(
	val text: String,
	override val modifier: gui.Modifier = gui.Modifier(),
	override val id: String? = null
) : gui.Node {
	/**
	 * Field names here must match the names the reverse conversion reads back, or round trips lose
	 * data.
	 */
	override fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.exe.value.StructureValue = com.sellefen.mpt.exe.value.StructureValue(listOf(
		com.sellefen.mpt.exe.value.FieldValue("text", text.value),
		com.sellefen.mpt.exe.value.FieldValue("modifier", modifier.toMpt(_mptContext_)),
		com.sellefen.mpt.exe.value.FieldValue("id", id.value)
		), mptType(_mptContext_))

	companion object {
		val mptName = "gui::Text"

		fun converter(value: Value) = value.toText()

		fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.model.type.StructuredResolvedType = _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
	}
}
