/*
 * Pairs a contributor operation with an optional after operation and turns them into the
 * structured value for mui::MenuBarContributor.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuBarContributor(
    val after: OperationValue? = null,
    val _operation: OperationValue,
) {
    companion object {
        val mptName: String = "mui::MenuBarContributor"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }

    /**
     * A missing after is written as NullValue, the marker that toMenuBarContributor reads back as
     * null. _operation is stored as given.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("after", after ?: NullValue),
                FieldValue("_operation", _operation),
            ),
            mptType(_mptContext_ = _mptContext_),
        )
    }
}
