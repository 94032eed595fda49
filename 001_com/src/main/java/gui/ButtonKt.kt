/*
 * Builds a Button from an MPT value. Each field comes from the matching argument when one is
 * given, and otherwise from the value's field of the same name. matches__ is passed down to the
 * child and modifier conversions. It is called here on this value with the Button only after all
 * fields are resolved.
 */
@file:JvmName("ButtonKt")

package gui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString

// Arguments given explicitly take precedence over the fields read from this value;
// matches__ is invoked with this value and the resulting Button.
public fun Value.toButton(
    child: Node? = null,
    onClick: OperationValue? = null,
    enabled: Boolean? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): Button {
    // Unless overridden, a missing child, onClick, enabled or modifier field throws at the !!, and
    // the data class default for enabled is not used.
    val childKt = child ?: this.valueAt("child")!!.toNode(matches__ = matches__)
    val onClickKt = onClick ?: this.valueAt("onClick")!!.asOperation
    val enabledKt = enabled ?: this.valueAt("enabled")!!.asBoolean
    val modifierKt = modifier ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
    // id is optional: an absent field and a NullValue both give null.
    val idKt = id ?: this.valueAt("id")?.let { if (it != NullValue) it.asString else null }
    val kotlinButton =
        Button(child = childKt, onClick = onClickKt, enabled = enabledKt, modifier = modifierKt,
            id = idKt)
    matches__(this, kotlinButton)
    return kotlinButton
}
