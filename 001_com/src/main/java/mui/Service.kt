/*
 * Holds a service built around a batch service description, and converts it into an mpt structure
 * value whose type is looked up by the name mui::Service.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * A service.
 */
data class Service(val _constant: BatchServiceDescription, val tType: ResolvedType) {
    /**
     * Writes the single field _constant, converted with the same context.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("_constant", _constant.toMpt(_mptContext_)),
            ),
            mptType(_mptContext_)
        )

    companion object {
        val mptName = "mui::Service"
        // The cast fails if the name resolves to a type that is not structured.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
