/*
 * Pairs a SearchDescription constant with a resolved type tType and writes it as the mpt structure
 * mui::SearchService. Unlike the search types, its companion has no converter, and its builder
 * takes the description as an argument rather than reading it.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(parameters = 0)
data class SearchService(
  val _constant: SearchDescription,
  val tType: ResolvedType,
) {
  public companion object {
    public val mptName: String = "mui::SearchService"

    /**
     * Returns the type for "mui::SearchService"
     */
    public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
        _mptContext_.typeForNamed(mptName) as StructuredResolvedType

  }

  /**
   * Only _constant is written, so tType is not part of the produced structure.
   */
  public fun toMpt(_mptContext_: MptParserContext): StructureValue =
      StructureValue(listOf(
      FieldValue("_constant", _constant.toMpt(_mptContext_) as Value),),
      mptType(_mptContext_))
}
