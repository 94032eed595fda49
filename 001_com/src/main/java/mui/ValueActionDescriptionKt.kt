package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.exe.value.getAsValueList

/**
 * Builds a [ValueActionDescription] from this value; each argument that is null is read from the field of
 * the same name, and [matches__] is called with this value and the result.
 */
public fun Value.toValueActionDescription(
    extra: List<ExtraInput>? = null,
    action: OperationValue? = null,
    presentation: SimplePresentation? = null,
    visible: OperationValue? = null,
    enable: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): ValueActionDescription = ValueActionDescription(extra = extra ?: valueAt("extra")!!.getAsValueList().map{ it.toExtraInput(matches__ = matches__) }, action = action ?: valueAt("action")!!.getAsOperation(), presentation = presentation?: valueAt("presentation")!!.toSimplePresentation(matches__ = matches__),
 visible = visible ?: valueAt("visible")?.let{ if (it == NullValue) null else it.getAsOperation() }, enable = enable ?: valueAt("enable")?.let{ if (it == NullValue) null else it.getAsOperation() }).also{ matches__(this, it) }
