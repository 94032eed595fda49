/*
 * Rebuilds an InteractiveServiceDescription from an MPT structure value. Each non-null argument
 * replaces the matching field instead of reading it from the value. Nested parts go through their
 * own readers, which get the same matches__ callback. The outer description is passed to matches__
 * only after it is built.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.exe.value.getAsValueList

fun Value.toInteractiveServiceDescription(
    init: OperationValue? = null,
    stop: ServiceInteraction? = null,
    interactions: List<ServiceInteraction>? = null,
    enable: OperationValue? = null,
    source: Source? = null,
    extra: List<ExtraInput>? = null,
    presentation: ServicePresentation? = null,
    followUps: List<ServiceFollowUp>? = null,
    op: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): InteractiveServiceDescription {
    // Required fields use !!, so a missing key throws NullPointerException unless the caller
    // supplied that argument.
    val init = init ?: valueAt("init")!!.getAsOperation()
    val stop = stop ?: valueAt("stop")!!.toServiceInteraction(matches__ = matches__)
    // List elements are mapped in their stored order, so interactions keep the order written by
    // toMpt.
    val interactions = interactions ?: valueAt("interactions")!!.getAsValueList().map { x -> x.toServiceInteraction(matches__ = matches__) }
    // enable is optional: a missing key or a NullValue both give null. For example, a value whose
    // enable field is NullValue yields enable = null, which is what toMpt writes for a null
    // enable.
    val enable = enable ?: valueAt("enable")?.let { if (it != NullValue) it.getAsOperation() else null }
    val source = source ?: valueAt("source")!!.toSource(matches__ = matches__)
    val extra = extra ?: valueAt("extra")!!.getAsValueList().map { x -> x.toExtraInput(matches__ = matches__) }
    val presentation = presentation ?: valueAt("presentation")!!.toServicePresentation(matches__ = matches__)
    val followUps = followUps ?: valueAt("followUps")!!.getAsValueList().map { x -> x.toServiceFollowUp(matches__ = matches__) }
    val op = op ?: valueAt("op")!!.getAsOperation()

    val res = InteractiveServiceDescription(
        init = init,
        stop = stop,
        interactions = interactions,
        enable = enable,
        source = source,
        extra = extra,
        presentation = presentation,
        followUps = followUps,
        op = op
    )
    // matches__ gets the source value together with the finished description.
    matches__(this, res)

    return res
}
