/*
 * Models a follow-up action of a service and converts it both ways between Kotlin and mpt
 * structure values. toMpt writes five fields and stores an absent visible or enable as NullValue.
 * toServiceFollowUp reads the same fields back and turns NullValue into null, so a round trip
 * keeps them unset.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * How to call a followup of a Service.
 */
data class ServiceFollowUp(
    val extra: List<ExtraInput> = emptyList(),
    override val action: OperationValue,
    override val presentation: SimplePresentation,
    override val visible: OperationValue? = null,
    override val enable: OperationValue? = null,
) : ActionDescription {
    /**
     * Each ExtraInput is converted with the same context and gathered into a list value typed with
     * nullableAnyResolvedType.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        StructureValue(
            listOf(
                FieldValue(
                    "extra",
                    extra.value(
                        type = nullableAnyResolvedType,
                        map = {
                            it.toMpt(_mptContext_)
                        }
                    )
                ),
                FieldValue("action", action),
                FieldValue("presentation", presentation.toMpt(_mptContext_)),
                FieldValue("visible", visible ?: NullValue),
                FieldValue("enable", enable ?: NullValue),
            ),
            mptType(_mptContext_)
        )

    companion object {
        val mptName = "mui::ServiceFollowUp"
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        fun converter(value: Value): ServiceFollowUp = value.toServiceFollowUp()
    }
}

/**
 * A non-null parameter overrides the matching field; a null parameter means the field is read from
 * the value, so an override cannot force visible or enable to null.
 */
fun Value.toServiceFollowUp(
    extra: List<ExtraInput>? = null,
    action: OperationValue? = null,
    presentation: SimplePresentation? = null,
    visible: OperationValue? = null,
    enable: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): ServiceFollowUp {
    // extra, action and presentation must exist, since a missing field makes !! throw
    // NullPointerException. visible and enable become null when absent or NullValue.
    val kotlin__ = ServiceFollowUp(
        extra ?: valueAt("extra")!!.asValueList.map { it.toExtraInput(matches__ = matches__) },
        action ?: valueAt("action")!!.asOperation,
        presentation ?: valueAt("presentation")!!.toSimplePresentation(matches__ = matches__),
        visible ?: valueAt("visible")?.let { if (it != NullValue) it.asOperation else null },
        enable ?: valueAt("enable")?.let { if (it != NullValue) it.asOperation else null },
    )
    // matches__ is also handed to the nested extra and presentation conversions, which run before
    // this call.
    matches__(this, kotlin__)
    return kotlin__
}
