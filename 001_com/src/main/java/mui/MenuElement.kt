/*
 * Declares the sealed set of menu entry kinds, each with a label, an experimental flag and a
 * conversion to an MPT StructureValue; converter reads any kind back through toMenuElement.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface MenuElement {
	val label: String
	val experimental: Boolean

	fun toMpt(_mptContext_: MptParserContext): StructureValue

	companion object {
		/** Qualified MPT type name of this structure. */
		val mptName: String = "mui::MenuElement"

		fun converter(value: Value): MenuElement = value.toMenuElement()

		fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
			_mptContext_.typeForNamed(mptName) as StructuredResolvedType
	}
}
