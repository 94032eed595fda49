/*
 * Names a resource set with an optional "after" path and a required _constant path, and writes all
 * three into a StructureValue typed by "mui::ResourceSet". It has no companion converter, since
 * rebuilding it needs _constant from the caller.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

@StabilityInferred(0)
data class ResourceSet(val name: String,
                       val after: Path? = null,
                       val _constant: Path) {
    companion object {
        val mptName = "mui::ResourceSet"
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
    fun toMpt(_mptContext_: MptParserContext) = StructureValue(listOf(
        FieldValue("name", name.value),
        FieldValue("after", after.value),
        FieldValue("_constant", _constant.value),
    ), mptType(_mptContext_))
}
