/*
 * TextField is a GUI node with text, an enabled flag and an onChange operation, and it maps to an
 * MPT structure value. Its companion resolves the structured type by mptName, and converter
 * delegates to Value.toTextField.
 */
package gui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value

data class TextField(
	val text: String,
	val onChange: OperationValue,
	val enabled: Boolean = true,
	override val modifier: gui.Modifier = gui.Modifier(),
	override val id: String? = null
) : gui.Node {
	/**
	 * onChange is stored as the OperationValue itself; every other property is wrapped through
	 * value or toMpt before it becomes a field.
	 */
	override fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.exe.value.StructureValue = com.sellefen.mpt.exe.value.StructureValue(listOf(
		com.sellefen.mpt.exe.value.FieldValue("text", text.value),
		com.sellefen.mpt.exe.value.FieldValue("onChange", onChange),
		com.sellefen.mpt.exe.value.FieldValue("enabled", enabled.value),
		com.sellefen.mpt.exe.value.FieldValue("modifier", modifier.toMpt(_mptContext_)),
		com.sellefen.mpt.exe.value.FieldValue("id", id.value)
		), mptType(_mptContext_))

	companion object {
		val mptName = "gui::TextField"

		fun converter(value: Value) = value.toTextField()

		fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext) : com.sellefen.mpt.model.type.StructuredResolvedType = _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
	}
}
