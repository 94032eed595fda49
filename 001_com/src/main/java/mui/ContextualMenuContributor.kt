/*
 * Holds a reference to an MPT contributor made of a required operation, an optional after
 * operation and a resolved type, and turns it into the structure "mui::ContextualMenuContributor".
 * toMpt emits only the fields after and _operation, so tType stays on the Kotlin side.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * MPT constructor reference used to contribute a contextual menu item or section,
 * with an optional `after` operation.
 */
public data class ContextualMenuContributor(
    public val after: OperationValue? = null,
    public val _operation: OperationValue,
    public val tType: ResolvedType,
) {
    /**
     * A null after is written as NullValue, so the after field is always present in the structure.
     */
    public fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue("after", after ?: NullValue),
                FieldValue("_operation", _operation),
            ),
            mptType(_mptContext_),
        )

    public companion object {
        public val mptName: String = "mui::ContextualMenuContributor"

        // The cast throws if the name resolves to a type that is not structured.
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

    }
}
