/*
 * Builds a State from a script Value. Each field comes from its explicit argument when one is
 * given, and otherwise is read by name from the value. default, getter, setter and automaticSave
 * are read with !!, so a missing one throws. saver, changed, commiter and settings become null
 * when absent or NullValue.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.model.type.ResolvedType
import com.sellefen.mpt.model.type.unresolved

/**
 * matches__ is not called here and is only passed on to toSimplePresentation for settings. tType
 * is never read from the value.
 */
fun Value.toState(
    matches__: (Value, Any?) -> Unit = { v, r -> },
    value: Value? = null,
    getter: OperationValue? = null,
    setter: OperationValue? = null,
    saver: OperationValue? = null,
    automaticSave: Boolean? = null,
    changed: OperationValue? = null,
    commiter: OperationValue? = null,
    settings: SimplePresentation? = null,
    tType: ResolvedType = unresolved
): State = State(
    default = value ?: this.valueAt("default")!!,
    getter = getter ?: this.valueAt("getter")!!.asOperation,
    setter = setter ?: this.valueAt("setter")!!.asOperation,
    saver = saver ?: this.valueAt("saver").let { if (it != null && it != NullValue) it.asOperation else null },
    automaticSave = automaticSave ?: this.valueAt("automaticSave")!!.asBoolean,
    changed = changed ?: this.valueAt("changed").let { if (it != null && it != NullValue) it.asOperation else null },
    commiter = commiter ?: this.valueAt("commiter").let { if (it != null && it != NullValue) it.asOperation else null },
    settings = settings ?: this.valueAt("settings").let { if (it != null && it != NullValue) it.toSimplePresentation(matches__ = matches__) else null },
    tType = tType
)
