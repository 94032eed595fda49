/*
 * Holds the commands for opening and revealing a file and converts them both ways with the mpt
 * value model. toMpt builds a two-field structure typed by the named type mui::Settings.external.
 * toSettingsExternal reads the fields back, handing each to toExternalCommand with the same
 * matches__ callback, so nested results reach it before the outer one.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class SettingsExternal(
	val openFile: ExternalCommand,
	val revealFile: ExternalCommand,
) {
	companion object {
		val mptName = "mui::Settings.external"
		/**
		 * The cast throws ClassCastException if the context resolves mptName to a type that is not
		 * structured.
		 */
		fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
			_mptContext_.typeForNamed(mptName) as StructuredResolvedType
		fun converter(value: Value): SettingsExternal = value.toSettingsExternal()
	}
	fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(FieldValue("openFile", openFile.toMpt(_mptContext_)), FieldValue("revealFile", revealFile.toMpt(_mptContext_))), mptType(_mptContext_))
}
// Fields not passed in are read from this value; matches__ is given the value and the result.
fun Value.toSettingsExternal(openFile: ExternalCommand? = null, revealFile: ExternalCommand? = null, matches__: (Value, Any) -> Unit = {_, _ ->}) =
	SettingsExternal(
		openFile = openFile ?: valueAt("openFile")!!.toExternalCommand(matches__ = matches__),
		revealFile = revealFile ?: valueAt("revealFile")!!.toExternalCommand(matches__ = matches__),
	)
		.also { matches__(this, it) }
