/*
 * ServicesTabContributor pairs a required operation with an optional operation called after. toMpt
 * emits both as fields of a structure typed by the context's resolution of mptName, and
 * toServicesTabContributor builds one back from a Value.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class ServicesTabContributor(
    val after: OperationValue? = null,
    val _operation: OperationValue,
) {
    
    
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue(
                    "after",
                    after
                        ?: NullValue,
                ),
                FieldValue(
                    "_operation",
                    _operation,
                ),
            ),
            mptType(_mptContext_),
        )
    
    companion object {
        
        val mptName: String = "mui::ServicesTabContributor"
        
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast throws when the name resolves to a non-structured type.
            return _mptContext_.typeForNamed(
                mptName,
            ) as StructuredResolvedType
        }
    }
}
