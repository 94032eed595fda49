/*
 * Wraps an optional list of file extensions and converts it to and from an mpt StructureValue.
 * toMpt stores the list as the single field "extensions" under the type registered as
 * mui::FileSource, and converter maps a Value back through toFileSource.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class FileSource(
    val extensions: List<String>? = null
) : Source {
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("extensions", extensions.value(nullableAnyResolvedType) { it.value })
            ), mptType(_mptContext_)
        )
    }

    companion object {
        val mptName = "mui::FileSource"

        fun converter(value: Value) = value.toFileSource()

        /**
         * The cast throws unless the context resolves mptName to a structured type.
         */
        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
