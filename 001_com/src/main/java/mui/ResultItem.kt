/*
 * Pairs a ServiceResult with an Item's uuid, optional label and optional icon. toMpt nests the
 * result's own mpt form under "result" and writes the other fields as plain values, all typed by
 * "mui::ResultItem". The companion's converter hands the reverse direction to Value.toResultItem.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

@StabilityInferred(0)
data class ResultItem(val result: ServiceResult,
                      override val uuid: String,
                      override val label: String? = null,
                      override val icon: Path? = null):Item {
    companion object {
        val mptName = "mui::ResultItem"
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
        fun converter(value:Value) = value.toResultItem()
    }
    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(listOf(
        FieldValue("result", result.toMpt(_mptContext_)),
        FieldValue("uuid", uuid.value),
        FieldValue("label", label.value),
        FieldValue("icon", icon.value),
    ), mptType(_mptContext_))
}
