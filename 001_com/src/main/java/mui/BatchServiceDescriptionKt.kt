/*
 * Rebuilds a BatchServiceDescription from an MPT value, field by field, where any non-null
 * argument overrides the field read from the value.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.exe.value.getAsValueList

public fun Value.toBatchServiceDescription(
    enable: OperationValue? = null,
    source: Source? = null,
    extra: List<ExtraInput>? = null,
    presentation: ServicePresentation? = null,
    followUps: List<ServiceFollowUp>? = null,
    op: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): BatchServiceDescription = BatchServiceDescription(
    enable = enable ?: valueAt("enable")?.let { if (it == NullValue) null else it.getAsOperation() },
    source = source ?: valueAt("source")!!.toSource(matches__),
    extra = extra ?: valueAt("extra")!!.getAsValueList().map { it.toExtraInput(matches__ = matches__) },
    presentation = presentation ?: valueAt("presentation")!!.toServicePresentation(matches__ = matches__),
    followUps = followUps ?: valueAt("followUps")!!.getAsValueList().map { it.toServiceFollowUp(matches__ = matches__) },
    op = op ?: valueAt("op")!!.getAsOperation(),
).also { matches__(this, it) }
