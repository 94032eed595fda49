/*
 * Describes an action given by an operation, with extra inputs, a presentation and optional
 * visible and enable operations. As an ActionDescription, it writes these fields into an MPT
 * structure of the named type "mui::ValueActionDescription", and converter reads one back through
 * toValueActionDescription.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class ValueActionDescription(
    val extra: List<ExtraInput> = emptyList(),
    override val action: OperationValue,
    override val presentation: SimplePresentation,
    override val visible: OperationValue? = null,
    override val enable: OperationValue? = null
) : ActionDescription {
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("extra", extra.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) as Value } as Value),
                FieldValue("action", action),
                FieldValue("presentation", presentation.toMpt(_mptContext_)),
                FieldValue("visible", visible ?: NullValue),
                FieldValue("enable", enable ?: NullValue),
            ),
            mptType(_mptContext_)
        )
    }

    companion object {
        val mptName: String = "mui::ValueActionDescription"

        fun converter(value: Value): ValueActionDescription {
            return value.toValueActionDescription()
        }

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
}
