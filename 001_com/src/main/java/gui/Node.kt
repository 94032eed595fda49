/*
 * Declares the sealed node contract: every implementation carries a Modifier and an optional id
 * and converts itself to a StructureValue. The companion resolves gui::Node and reads values
 * through toNode.
 */
package gui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface Node {
	val modifier: Modifier
	val id: String?
	fun toMpt(
		_mptContext_: MptParserContext,
	): StructureValue
	companion object {
		val mptName = "gui::Node"
		fun converter(value: Value) = value.toNode()
		fun mptType(
			_mptContext_: MptParserContext,
		): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
	}
}
