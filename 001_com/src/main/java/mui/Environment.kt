/*
 * Holds an environment's name, extensions, optional after path and a _constant path, and turns
 * them into a structure value for the parser context. toMpt wraps each property as a field named
 * after it. It pairs that list with the type that mptType looks up by mptName.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class Environment(
    val name: String,
    val extensions: List<String>,
    val after: Path? = null,
    val _constant: Path
) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val values = listOf(
            FieldValue("name", name.value),
            FieldValue("extensions", extensions.value(nullableAnyResolvedType) { it.value }),
            FieldValue("after", after.value),
            FieldValue("_constant", _constant.value)
        )
        return StructureValue(values, mptType(_mptContext_))
    }

    companion object {
        val mptName = "mui::Environment"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast throws unless the context resolves mptName to a structured type.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
}
