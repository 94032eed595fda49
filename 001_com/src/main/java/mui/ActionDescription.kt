/*
 * Models the shared shape of the action description variants and turns a runtime Value into the
 * matching Kotlin variant. toActionDescription picks the concrete converter by the value's
 * qualified name and passes the optional overrides through. It then reports the source and result
 * pair to the matches__ callback before returning.
 */
package mui

import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface ActionDescription {
    val presentation: SimplePresentation
    val visible: OperationValue?
    val enable: OperationValue?
    val action: OperationValue

    fun toMpt(_mptContext_: MptParserContext): StructureValue

    companion object {
        val mptName = "mui::ActionDescription"

        fun converter(value: Value): ActionDescription = value.toActionDescription()
        context(_mptContext_: MptParserContext)
        fun mptType() = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
fun Value.toActionDescription(presentation: SimplePresentation? = null, visible: OperationValue? = null, enable: OperationValue? = null, action: OperationValue? = null, matches__: classMatch = { _, _ -> }): ActionDescription {
    // Dispatch is on the exact qualified name, so a value typed as mui::ActionDescription itself,
    // or any unlisted name, reaches the else branch and throws IllegalArgumentException.
    val kotlin__ = when (qualifiedName) {
        ServiceFollowUp.mptName -> toServiceFollowUp(action = action, presentation = presentation, visible = visible, enable = enable, matches__ = matches__)
        ServiceInteraction.mptName -> toServiceInteraction(action, presentation = presentation, visible = visible, enable = enable, matches__ = matches__)
        ValueActionDescription.mptName -> toValueActionDescription(action = action, presentation = presentation, visible = visible, enable = enable, matches__ = matches__)
        else -> throw IllegalArgumentException("Unknown ActionDescription type " + qualifiedName)
    }
    // The callback runs only after a successful conversion, so it is never called when the else
    // branch throws.
    matches__(this, kotlin__)
    return kotlin__
}
