/*
 * Holds the parts of a batch service and turns them into an MPT structure value. toMpt builds one
 * named field per property in declaration order, converts nested objects and lists through their
 * own toMpt, and tags the result with the structured type that the parser context resolves for
 * mptName. converter goes the other way, through the toBatchServiceDescription extension.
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

public data class BatchServiceDescription(
    override val enable: OperationValue? = null,
    override val source: Source,
    override val extra: List<ExtraInput> = listOf(),
    override val presentation: ServicePresentation,
    override val followUps: List<ServiceFollowUp> = listOf(),
    override val op: OperationValue,
) : ServiceDescription {
    public companion object {
        public val mptName: String = "mui::BatchServiceDescription"
        /**
         * The cast fails with an exception when the name resolves to anything but a structured
         * type.
         */
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        public fun converter(value: Value): BatchServiceDescription = value.toBatchServiceDescription()
    }

    /**
     * A null enable is written as NullValue rather than left out, so the structure always carries
     * all six fields; op is already a value and goes in unchanged.
     */
    public override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        listOf(
            FieldValue(
                name = "enable",
                value = enable ?: NullValue,
            ),
            FieldValue(
                name = "source",
                value = source.toMpt(_mptContext_),
            ),
            FieldValue(
                name = "extra",
                value = extra.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) },
            ),
            FieldValue(
                name = "presentation",
                value = presentation.toMpt(_mptContext_),
            ),
            FieldValue(
                name = "followUps",
                value = followUps.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) },
            ),
            FieldValue(
                name = "op",
                value = op,
            ),
        ),
        type = mptType(_mptContext_),
    )
}
