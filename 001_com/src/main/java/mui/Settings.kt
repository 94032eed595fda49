/*
 * Groups five settings sections (project, environment, view, external and developer) and converts
 * them into an MPT StructureValue. Each section converts itself through its own toMpt, in
 * declaration order, with the same parser context. The result is typed with the structure the
 * context registers as "mui::Settings". converter delegates the reverse mapping to
 * Value.toSettings.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class Settings(
  val project: SettingsProject,
  val environment: SettingsEnvironment,
  val view: SettingsView,
  val external: SettingsExternal,
  val developer: SettingsDeveloper
) {
  fun toMpt(_mptContext_: MptParserContext): StructureValue {
    // An exception from any section's toMpt propagates, so no partial Settings structure is ever
    // returned.
    val values = arrayOf(
      FieldValue("project", project.toMpt(_mptContext_)),
      FieldValue("environment", environment.toMpt(_mptContext_)),
      FieldValue("view", view.toMpt(_mptContext_)),
      FieldValue("external", external.toMpt(_mptContext_)),
      FieldValue("developer", developer.toMpt(_mptContext_)),
    )
    return StructureValue(values.toList(),type=mptType(_mptContext_))
  }

  companion object {
    val mptName: String = "mui::Settings"

    fun converter(value: Value): Settings = value.toSettings()

    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}
