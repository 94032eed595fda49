/*
 * Holds a view name, an optional follow-up operation and a required operation, and turns them into
 * an MPT structure value. The structure's type comes from looking up the name "mui::TreeRoot" in
 * the parser context, so that context must already define it.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class TreeRoot(
    val view: String = "Workspace",
    val after: OperationValue? = null,
    val _operation: OperationValue
) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("view", view.value as Value),
                FieldValue("after", after ?: NullValue),
                FieldValue("_operation", _operation),
            ),
            mptType(_mptContext_)
        )
    }

    companion object {
        val mptName: String = "mui::TreeRoot"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast fails if the name resolves to a type that is not a structured type.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
}
