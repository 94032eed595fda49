/*
 * DropDown is a gui node holding string choices, the selected value, an onChange operation and an
 * editable flag, and it converts to and from the structured MPT value gui::DropDown. toMpt emits
 * the fields in a fixed order, with values as a list typed nullableAnyResolvedType and a null id
 * written through id.value. Value.toDropDown rebuilds the node from such a structure, and any
 * argument passed explicitly takes precedence over the stored field.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.OperationValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asOperation
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

data class DropDown(
    val values: List<String>,
    val value: String = values[0] ?: "",
    val onChange: OperationValue,
    val editable: Boolean = false,
    override val modifier: Modifier = Modifier(),
    override val id: String? = null,
) : Node {

    companion object {
        val mptName = "gui::DropDown"

        fun converter(value: Value) = value.toDropDown()

        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }

    /**
     * Each string is wrapped as a value in a list typed nullableAnyResolvedType.
     */
    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(
        listOf(
            FieldValue("values", values.value(nullableAnyResolvedType) { it.value }),
            FieldValue("value", value.value),
            FieldValue("onChange", onChange),
            FieldValue("editable", editable.value),
            FieldValue("modifier", modifier.toMpt(_mptContext_)),
            FieldValue("id", id.value),
        ),
        mptType(_mptContext_),
    )
}

/**
 * values, value, onChange and editable must all be present on the receiver unless passed in, since
 * !! throws on a missing field. This holds for editable too, even though the constructor defaults
 * it to false. Only id treats NullValue as absent. Each element of values must convert through
 * asString.
 */
fun Value.toDropDown(
    values: List<String>? = null,
    value: String? = null,
    onChange: OperationValue? = null,
    editable: Boolean? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
) = DropDown(
    values = values ?: valueAt("values")!!.asValueList.map { it.asString },
    value = value ?: valueAt("value")!!.asString,
    onChange = onChange ?: valueAt("onChange")!!.asOperation,
    editable = editable ?: valueAt("editable")!!.asBoolean,
    modifier = modifier ?: valueAt("modifier")!!.toModifier(matches__ = matches__),
    id = id ?: valueAt("id")?.takeIf { it != NullValue }?.let { it.asString },
).also { matches__(this, it) }
