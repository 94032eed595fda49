/*
 * Converts a service-interaction action description between a Kotlin data class and an mpt
 * StructureValue. toMpt builds the structure field by field and types it with the named type that
 * the parser context resolves for mptName. Value.toServiceInteraction reads the structure back.
 * Any non-null argument overrides the matching field, and each built object is passed to the
 * matches__ callback. The companion's converter calls that extension with no overrides.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsBoolean
import com.sellefen.mpt.exe.value.getAsOperation
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class ServiceInteraction(
    override val action: OperationValue,
    val reset: Boolean = false,
    override val presentation: SimplePresentation,
    override val visible: OperationValue? = null,
    override val enable: OperationValue? = null

) : ActionDescription {

    companion object {
        val mptName = "mui::ServiceInteraction"
        
        fun converter(value: Value): ServiceInteraction {
            return value.toServiceInteraction()
        }
        
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            // If the context resolves the name to a type that is not a StructuredResolvedType,
            // this cast throws ClassCastException.
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }
    }
    
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        // A null visible or enable is written as NullValue, so all five fields are always present.
        return StructureValue(
            listOf(
                FieldValue(
                    "action", 
                    action
                ),
                FieldValue(
                    "reset", 
                    kotlin.run {
                        reset.getValue()
                    }
                ),
                FieldValue(
                    "presentation", 
                    presentation.toMpt(_mptContext_)
                ),
                FieldValue(
                    "visible", 
                    visible ?: NullValue
                ),
                FieldValue(
                    "enable", 
                    enable ?: NullValue
                ),
            ),
            mptType(_mptContext_)
        )
    }
}

fun Value.toServiceInteraction(
    action: OperationValue? = null,
    reset: Boolean? = null,
    presentation: SimplePresentation? = null,
    visible: OperationValue? = null,
    enable: OperationValue? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): ServiceInteraction {
    // action, reset and presentation must exist unless passed in, because a missing field fails
    // the !! with NullPointerException; passing reset = true, for example, skips reading "reset"
    // entirely.
    val result = ServiceInteraction(
        action = action ?: this.valueAt("action")!!.getAsOperation(),
        reset = reset ?: this.valueAt("reset")!!.getAsBoolean(),
        presentation = presentation ?: this.valueAt("presentation")!!.toSimplePresentation(matches__ = matches__),
        visible = visible ?: this.valueAt("visible")?.let {
            // Both an absent field and an explicit NullValue yield null, which undoes the
            // NullValue written by toMpt.
            if(it == NullValue) null else it.getAsOperation()
        },
        enable = enable ?: this.valueAt("enable")?.let {
            if(it == NullValue) null else it.getAsOperation()
        }
    );
    // The same callback is also handed to toSimplePresentation; here it gets this value and the
    // finished object.
    matches__(this, result)
    return result
}
