/*
 * Holds an optional list of file extensions as a Source and turns itself into an mpt
 * StructureValue typed by the context's "mui::ProjectSource" entry. The companion's converter goes
 * the other way through Value.toProjectSource.
 */
package mui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(0)
data class ProjectSource(val extensions: List<String>? = null):Source {
    companion object {
        val mptName = "mui::ProjectSource"
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast throws if the context gives back anything other than a
            // StructuredResolvedType for this name.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
        fun converter(value:Value) = value.toProjectSource()
    }
    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(listOf(
        FieldValue("extensions", extensions.value(nullableAnyResolvedType) { it.value }),
    ), mptType(_mptContext_))
}
