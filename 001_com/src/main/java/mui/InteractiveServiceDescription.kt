/*
 * Holds an interactive service's operations, interactions, source, presentation and follow-ups,
 * and turns them into an MPT structure value. toMpt adds one field per property in declaration
 * order. Nested descriptions are converted by their own toMpt, and operation values go in as they
 * are. The structure's type is looked up in the parser context under the name kept in the
 * companion object. The companion's converter goes the other way, through
 * Value.toInteractiveServiceDescription.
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

data class InteractiveServiceDescription (
    val init: OperationValue,
    val stop: ServiceInteraction,
    val interactions: List<ServiceInteraction> = emptyList(),
    override val enable: OperationValue? = null,
    override val source: Source,
    override val extra: List<ExtraInput> = emptyList(),
    override val presentation: ServicePresentation,
    override val followUps: List<ServiceFollowUp> = emptyList(),
    override val op: OperationValue,
): ServiceDescription {

    /**
     * Each field name here must match the key that toInteractiveServiceDescription reads back, or
     * a round trip through MPT loses that field.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val fields = mutableListOf<FieldValue>()

        fields.add(FieldValue("init", init))
        fields.add(FieldValue("stop", stop.toMpt(_mptContext_)))
        // Each list element is converted by its own toMpt, and nullableAnyResolvedType is passed
        // as the element type.
        fields.add(FieldValue("interactions", interactions.value(nullableAnyResolvedType) {x -> x.toMpt(_mptContext_)}))
        // A null enable is written as NullValue instead of being left out, so the field is always
        // present. The reader turns NullValue back into null.
        fields.add(FieldValue("enable", enable ?: NullValue))
        fields.add(FieldValue("source", source.toMpt(_mptContext_)))
        fields.add(FieldValue("extra", extra.value(nullableAnyResolvedType) {x -> x.toMpt(_mptContext_)}))
        fields.add(FieldValue("presentation", presentation.toMpt(_mptContext_)))
        fields.add(FieldValue("followUps", followUps.value(nullableAnyResolvedType) {x -> x.toMpt(_mptContext_)}))
        fields.add(FieldValue("op", op))


        val res = StructureValue(fields, mptType(_mptContext_))
        return res
    }

    companion object {

        val mptName = "mui::InteractiveServiceDescription"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // The cast needs the context to hold a structured type under mptName, or it throws.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        /**
         * No overrides are passed, so every field is read from value.
         */
        fun converter(value: Value): InteractiveServiceDescription {
            return value.toInteractiveServiceDescription()
        }

    }
}
