/*
 * Wraps a single operation and serializes it into a structure typed mui::OnExit, keeping it as-is
 * under the key _operation. No converter is declared here.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue

data class OnExit(
    val _operation: OperationValue
) {
    companion object {
        val mptName = "mui::OnExit"

        fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.model.type.StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
        }
    }

    /**
     * The operation is passed through without conversion.
     */
    fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.exe.value.StructureValue {
        return com.sellefen.mpt.exe.value.StructureValue(
            listOf(
                com.sellefen.mpt.exe.value.FieldValue("_operation", _operation)
            ),
            mptType(_mptContext_)
        )
    }
}
