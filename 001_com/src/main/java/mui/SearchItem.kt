/*
 * Models a search result item that pairs a SearchMatch with a uuid and an optional label and icon,
 * and maps it to and from the mpt structure mui::SearchItem. toMpt writes it field by field and
 * hands the nested match to SearchMatch.toMpt, while converter hands reading back to
 * Value.toSearchItem.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

@StabilityInferred(parameters = 0)
data class SearchItem(
    val search: SearchMatch,
    override val uuid: String,
    override val label: String? = null,
    override val icon: Path? = null,
): Item {
  public companion object {
    public val mptName: String = "mui::SearchItem"

    /**
     * Returns the type for "mui::SearchItem"
     */
    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType

    /**
     * Reads every field from the value, with no overrides and a callback that does nothing.
     */
    public fun converter(value: Value): SearchItem = value.toSearchItem()
  }

  /**
   * These field names must match the ones toSearchItem reads; label and icon are written through
   * getValue even when they are null.
   */
  public override fun toMpt(_mptContext_: MptParserContext): StructureValue =
      StructureValue(listOf(
      FieldValue("search", search.toMpt(_mptContext_) as Value),
      FieldValue("uuid", uuid.getValue() as Value),
      FieldValue("label", label.getValue() as Value),
      FieldValue("icon", icon.getValue() as Value),),
      mptType(_mptContext_))
}
