/*
 * Builds a SettingsEnvironment from a Value, taking each field from its argument when given and
 * otherwise reading the field of the same name from the value; the finished object and its source
 * value go to matches__ last.
 */
package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asPath
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.asValueMap
import okio.Path

// Fields not passed in are read from this value; matches__ is given the value and the result.
fun Value.toSettingsEnvironment(
	resources: Map<String, Path>? = null,
	hiddenResourceSets: List<String>? = null,
	scriptResourcesSet: List<String>? = null,
	matches__: (Value, Any) -> Unit = {_, _ ->},
): SettingsEnvironment {
	// When valueAt gives null, !! throws NullPointerException; the map keys are kept and each
	// value is converted with asPath.
	val resources_ = resources ?: valueAt("resources")!!.asValueMap.mapValues { it.value.asPath }
	val hiddenResourceSets_ = hiddenResourceSets ?: valueAt("hiddenResourceSets")!!.asValueList.map { it.asString }
	val scriptResourcesSet_ = scriptResourcesSet ?: valueAt("scriptResourcesSet")!!.asValueList.map { it.asString }
	return SettingsEnvironment(
		resources = resources_,
		hiddenResourceSets = hiddenResourceSets_,
		scriptResourcesSet = scriptResourcesSet_,
	)
		.also { matches__(this, it) }
}
