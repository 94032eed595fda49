/*
 * Declares the common fields of service descriptions and turns an mpt Value into the matching
 * subtype by its qualified name. Callers may override any field. Supplied values pass straight to
 * the subtype converter, and matches__ receives the source value and the result.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Description of a service.
 */
sealed interface ServiceDescription {
    val enable: OperationValue?
    val source: Source
    val extra: List<ExtraInput>
    val presentation: ServicePresentation
    val followUps: List<ServiceFollowUp>
    val op: OperationValue
    fun toMpt(_mptContext_: MptParserContext): StructureValue

    companion object {
        val mptName = "mui::ServiceDescription"

        /**
         * Uses all defaults, so every field comes from the value itself.
         */
        fun converter(value: Value): ServiceDescription = value.toServiceDescription()

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

fun Value.toServiceDescription(
    enable: OperationValue? = null,
    source: Source? = null,
    extra: List<ExtraInput>? = null,
    presentation: ServicePresentation? = null,
    followUps: List<ServiceFollowUp>? = null,
    op: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ServiceDescription {
    // Dispatch is by exact match on qualifiedName. A value whose name equals
    // BatchServiceDescription.mptName goes to the batch converter, and a name matching neither
    // subtype throws IllegalArgumentException.
    val kotlin__ = when (qualifiedName) {
        BatchServiceDescription.mptName -> toBatchServiceDescription(
            enable,
            source,
            extra,
            presentation,
            followUps,
            op,
            matches__
        )

        InteractiveServiceDescription.mptName -> toInteractiveServiceDescription(
            enable = enable,
            source = source,
            extra = extra,
            presentation = presentation,
            followUps = followUps,
            op = op,
            matches__ = matches__
        )

        else -> throw IllegalArgumentException("Unknown ServiceDescription type $qualifiedName")
    }
    // Runs after the subtype conversion, so the callback sees the finished object.
    matches__(this, kotlin__)
    return kotlin__
}
