/*
 * Holds two boolean project options and converts them both ways with the mpt value model. toMpt
 * wraps each flag with its value extension under its field name, in a structure typed by
 * mui::Settings.project. toSettingsProject reads each flag back with asBoolean unless that flag is
 * passed in.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class SettingsProject(
	val reopenLastProjectOnStart: Boolean,
	val clearRunsOnOpen: Boolean,
) {
	companion object {
		val mptName = "mui::Settings.project"
		fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
			_mptContext_.typeForNamed(mptName) as StructuredResolvedType
		/**
		 * converter passes no overrides and a no-op matches__, so both fields must be present in
		 * the value.
		 */
		fun converter(value: Value): SettingsProject = value.toSettingsProject()
	}
	/**
	 * Field names here are the ones toSettingsProject reads with valueAt.
	 */
	fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(FieldValue("reopenLastProjectOnStart", reopenLastProjectOnStart.value), FieldValue("clearRunsOnOpen", clearRunsOnOpen.value)), mptType(_mptContext_))
}
// Fields not passed in are read from this value; matches__ is given the value and the result.
fun Value.toSettingsProject(reopenLastProjectOnStart: Boolean? = null, clearRunsOnOpen: Boolean? = null, matches__: (Value, Any) -> Unit = {_, _ ->}) =
	SettingsProject(
		reopenLastProjectOnStart = reopenLastProjectOnStart ?: valueAt("reopenLastProjectOnStart")!!.asBoolean,
		clearRunsOnOpen = clearRunsOnOpen ?: valueAt("clearRunsOnOpen")!!.asBoolean,
	)
		.also { matches__(this, it) }
