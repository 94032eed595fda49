/*
 * Holds one services tab (a name, an optional icon path, a flat list of services and services
 * grouped by category name) and converts it into an MPT StructureValue. toMpt turns each field
 * into a FieldValue, passing the same parser context down to every ServiceDescription.toMpt call.
 * It then types the structure with the type the context registers under mptName. converter maps
 * the other way through Value.toServicesTabDescription.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class ServicesTabDescription(
  val name: String,
  val icon: Path? = null,
  val services: List<ServiceDescription> = emptyList(),
  val categories: Map<String, List<ServiceDescription>> = emptyMap()
) {
  fun toMpt(_mptContext_: MptParserContext): StructureValue {
    // These field names are the keys toServicesTabDescription reads back with valueAt, so renaming
    // one on only one side breaks the round trip.
    val values = arrayOf(
      FieldValue("name", name.getValue()),
      FieldValue("icon", icon.getValue()),
      FieldValue("services", services.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) }),
      FieldValue("categories",
          categories.value(nullableAnyResolvedType) { it.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) } }),
    )
    return StructureValue(values.toList(),type=mptType(_mptContext_))
  }

  companion object {
    val mptName: String = "mui::ServicesTabDescription"

    fun converter(value: Value): ServicesTabDescription = value.toServicesTabDescription()

    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType
  }
}
