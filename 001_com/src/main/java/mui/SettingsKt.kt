package mui

import com.sellefen.mpt.exe.value.Value

// Fields not passed in are read from this value; matches__ is given the value and the result.
fun Value.toSettings(
	project: SettingsProject? = null,
	environment: SettingsEnvironment? = null,
	view: SettingsView? = null,
	external: SettingsExternal? = null,
	developer: SettingsDeveloper? = null,
	matches__: (Value, Any) -> Unit = {_, _ ->},
) =
	Settings(
		project = project ?: valueAt("project")!!.toSettingsProject(matches__ = matches__),
		environment = environment ?: valueAt("environment")!!.toSettingsEnvironment(matches__ = matches__),
		view = view ?: valueAt("view")!!.toSettingsView(matches__ = matches__),
		external = external ?: valueAt("external")!!.toSettingsExternal(matches__ = matches__),
		developer = developer ?: valueAt("developer")!!.toSettingsDeveloper(matches__ = matches__),
	)
		.also { matches__(this, it) }
