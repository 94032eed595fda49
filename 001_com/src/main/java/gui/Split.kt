/*
 * Split is a GUI node that holds child nodes, a vertical flag and optional weights, and converts
 * to and from an MPT structure value. toMpt writes one field per property, calling toMpt on each
 * child and on the modifier, and converter delegates the reverse direction to Value.toSplit.
 */
package gui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value

data class Split(
	val children: List<Node>,
	val vertical: Boolean = true,
	val weights: List<Double>? = null,
	override val modifier: gui.Modifier = gui.Modifier(),
	override val id: String? = null
) : gui.Node {
	override fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.exe.value.StructureValue = com.sellefen.mpt.exe.value.StructureValue(listOf(
		com.sellefen.mpt.exe.value.FieldValue("children", children.value(com.sellefen.mpt.model.nullableAnyResolvedType) { it.toMpt(_mptContext_) }),
		com.sellefen.mpt.exe.value.FieldValue("vertical", vertical.value),
		com.sellefen.mpt.exe.value.FieldValue("weights", weights.value(com.sellefen.mpt.model.nullableAnyResolvedType) { it.value }),
		com.sellefen.mpt.exe.value.FieldValue("modifier", modifier.toMpt(_mptContext_)),
		com.sellefen.mpt.exe.value.FieldValue("id", id.value)
		), mptType(_mptContext_))

	companion object {
		val mptName = "gui::Split"

		fun converter(value: Value) = value.toSplit()

		// The type is looked up by mptName in the given context; the cast throws if that name
		// resolves to a type that is not structured.
		fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.model.type.StructuredResolvedType = _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
	}
}
