/*
 * Holds an operation that contributes item children, an optional after operation and a resolved
 * type, and converts the two operations into an interpreter structure value; the reverse extension
 * reads only after from the structure and takes the rest from its caller.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType
import com.sellefen.mpt.model.type.unresolved

/**
 * toMpt never writes tType, so a round trip keeps it only if the caller passes it again; the
 * extension otherwise uses unresolved.
 */
data class ItemChildrenContributor(
    val after: OperationValue? = null,
    val _operation: OperationValue,
    val tType: ResolvedType,
) {
    companion object {
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        val mptName: String = "mui::ItemChildrenContributor"
    }

    /**
     * A null after is written as NullValue, which the extension maps back to null.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            fields = listOf(
                FieldValue("after", after ?: NullValue),
                FieldValue("_operation", _operation),
            ),
            type = mptType(_mptContext_),
        )
}

// Only "after" is read from the structure value; the operation and type are passed in.
fun Value.toItemChildrenContributor(
    _operation: OperationValue,
    matches__: (Value, Any?) -> Unit = { _, _ -> },
    after: OperationValue? = null,
    tType: ResolvedType = unresolved,
): ItemChildrenContributor =
    ItemChildrenContributor(
        after = after ?: valueAt("after")?.let { if (it != NullValue) it.getAsOperation() else null },
        _operation = _operation,
        tType = tType,
    )
