/*
 * Holds a node's padding, width and height and turns them into a StructureValue typed as
 * gui::Modifier. The companion resolves that type by name and reads values back through
 * toModifier.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class Modifier(
	val padding: Int = 4,
	val width: Size = Auto,
	val height: Size = Auto,
) {
	/**
	 * The field names here must match those toModifier reads, because converting back looks fields
	 * up by these exact names.
	 */
	fun toMpt(
		_mptContext_: MptParserContext,
	) = StructureValue(
		listOf(
			FieldValue("padding", padding.value),
			FieldValue("width", width.toMpt(_mptContext_)),
			FieldValue("height", height.toMpt(_mptContext_)),
		),
		mptType(_mptContext_),
	)
	companion object {
		val mptName = "gui::Modifier"
		fun converter(value: Value) = value.toModifier()
		// The cast throws if the name resolves to anything other than a StructuredResolvedType.
		fun mptType(
			_mptContext_: MptParserContext,
		): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
	}
}
