/*
 * MenuSeparator is a menu element with only a label and an experimental flag, converted in both
 * directions. toMpt writes both fields into a StructureValue typed by the context's
 * mui::MenuSeparator type, and toMenuSeparator reads them back.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class MenuSeparator(
    override val label: String = "Separator", 
    override val experimental: Boolean = false
) : MenuElement {
companion object {
    val mptName: String = "mui::MenuSeparator"
    
    fun converter(value: Value): MenuSeparator = value.toMenuSeparator()
    /**
     * The cast throws ClassCastException when the name resolves to anything other than a
     * StructuredResolvedType.
     */
    fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    
}
override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
    listOf(
        FieldValue("label", label.value),
        FieldValue("experimental", experimental.value)
    ), mptType(_mptContext_))
}

fun Value.toMenuSeparator(
    label: String? = null,
    experimental: Boolean? = null,
    matches__: (Value, Any) -> Unit = { v, r -> }
): MenuSeparator {
    // The constructor defaults are not used here: a missing label or experimental field throws
    // NullPointerException at the !! unless the caller passes that argument.
    val label_ = label ?: valueAt("label")!!.asString
    val experimental_ = experimental ?: valueAt("experimental")!!.asBoolean
    val res_ = MenuSeparator(label_, experimental_)
    matches__(this, res_)
    return res_
}
