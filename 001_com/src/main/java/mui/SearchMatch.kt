/*
 * Holds one text match, made of its line, start and end, an absolute offset and a Position, and
 * maps it to and from the mpt structure mui::SearchMatch. toMpt writes each field in order and
 * nests Position.toMpt, while converter hands reading back to Value.toSearchMatch.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(parameters = 0)
data class SearchMatch(
    val line: String,
    val start: Int,
    val end: Int,
    val absoluteOffset: Int,
    val position: Position,
) {
  /**
   * mptType casts the type found under mptName, so a name bound to a type that is not structured
   * throws ClassCastException.
   */
  public companion object {
    public val mptName: String = "mui::SearchMatch"

    /**
     * Returns the type for "mui::SearchMatch"
     */
    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType

    public fun converter(value: Value): SearchMatch = value.toSearchMatch()
  }

  /**
   * Field names must stay in step with those that toSearchMatch reads, or reading the structure
   * back fails at its !!.
   */
  public fun toMpt(_mptContext_: MptParserContext): StructureValue =
      StructureValue(listOf(
      FieldValue("line", line.getValue() as Value),
      FieldValue("start", start.getValue() as Value),
      FieldValue("end", end.getValue() as Value),
      FieldValue("absoluteOffset", absoluteOffset.getValue() as Value),
      FieldValue("position", position.toMpt(_mptContext_) as Value),),
      mptType(_mptContext_))
}
