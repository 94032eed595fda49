/*
 * Describes an external command as an executable, its argument list and its environment variables,
 * and converts it to and from structure values. toMpt wraps each property as a field of the same
 * name and attaches the type that mptType resolves by mptName. converter calls toExternalCommand
 * for the reverse direction.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class ExternalCommand(
    val exe: String,
    val arguments: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap()
) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val values = listOf(
            FieldValue("exe", exe.value),
            FieldValue("arguments", arguments.value(nullableAnyResolvedType) { it.value }),
            FieldValue("env", env.value(nullableAnyResolvedType) { it.value })
        )
        return StructureValue(values, mptType(_mptContext_))
    }

    companion object {
        val mptName = "mui::ExternalCommand"

        fun converter(value: Value): ExternalCommand = value.toExternalCommand()

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast throws unless the context resolves mptName to a structured type.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
}
