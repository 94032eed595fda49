/*
 * ServiceSource holds a service's name, an optional list of extension strings and three lists of
 * paths, and converts itself into an MPT structure value. toMpt writes one named field per
 * property and tags the structure with the type that the parser context resolves for mptName.
 * converter runs the opposite direction through toServiceSource, which reads the same field names
 * back. The parser context must resolve mptName to a structured type before either mptType or
 * toMpt is called.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class ServiceSource(
    val name: String,
    val extensions: List<String>?,
    val model: List<Path>,
    val environment: List<Path>,
    val context: List<Path>,
) {
    
    
    /**
     * Each list is wrapped with nullableAnyResolvedType as its element type, and each element is
     * converted by its own value property. The field names must match the keys that
     * toServiceSource reads, or a round trip loses data.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue(
                    "name",
                    name.value,
                ),
                FieldValue(
                    "extensions",
                    extensions
                        .value(
                            nullableAnyResolvedType,
                            { it.value },
                        ),
                ),
                FieldValue(
                    "model",
                    model
                        .value(
                            nullableAnyResolvedType,
                            { it.value },
                        ),
                ),
                FieldValue(
                    "environment",
                    environment
                        .value(
                            nullableAnyResolvedType,
                            { it.value },
                        ),
                ),
                FieldValue(
                    "context",
                    context
                        .value(
                            nullableAnyResolvedType,
                            { it.value },
                        ),
                ),
            ),
            mptType(_mptContext_),
        )
    
    companion object {
        
        // This name is the key passed to typeForNamed, so it has to equal the name declared for
        // the MPT type.
        val mptName: String = "mui::ServiceSource"
        
        // If the context resolves the name to anything other than a StructuredResolvedType, the
        // cast throws instead of returning.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(
                mptName,
            ) as StructuredResolvedType
        }
        
        
        // No override arguments are passed, so every field is read from value.
        fun converter(value: Value): ServiceSource =
            value.toServiceSource()
    }
}
