/*
 * Rebuilds a ServicesTabDescription from an MPT Value, reading the same field keys that
 * ServicesTabDescription.toMpt writes. The JvmName annotation makes Java callers see these
 * top-level functions as members of ServicesTabDescriptionKt.
 */
@file:JvmName("ServicesTabDescriptionKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getAsValueList
import com.sellefen.mpt.exe.value.getAsValueMap
import okio.Path

// Fields not given explicitly are read from the value; matches__ is called with the source value and the result.
fun Value.toServicesTabDescription(
  name: String? = null,
  icon: Path? = null,
  services: List<ServiceDescription>? = null,
  categories: Map<String, List<ServiceDescription>>? = null,
  matches__: (Value,Any) -> Unit = {_,_ -> }
): ServicesTabDescription  {
  val name = name
      ?: valueAt("name")!!.getAsString()
  // An explicit null cannot clear the icon, because ?: then falls back to the value's own "icon"
  // field.
  val icon = icon
      ?: valueAt("icon")?.let { if (it != NullValue) it.getAsPath() else null }
  val services = services
      ?: valueAt("services")!!.getAsValueList().map { it.toServiceDescription(matches__=matches__) }
  val categories = categories
      ?: valueAt("categories")!!.getAsValueMap()
          .mapValues { it.value.getAsValueList().map { it.toServiceDescription(matches__=matches__) } }

  return ServicesTabDescription(name,icon,services,categories).also { matches__(this,it) }
}
