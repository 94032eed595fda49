/*
 * Data wraps an arbitrary value, with optional options, a modifier and an optional id, as a gui
 * node, and converts it to and from the structured MPT value named gui::Data. toMpt writes the
 * four fields in a fixed order and turns a null options into NullValue. Value.toData reads those
 * fields back, treats NullValue as null, and passes the source value and the built node to
 * matches__.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class Data(
    val data: Value,
    val options: Value? = null,
    override val modifier: Modifier = Modifier(),
    override val id: String? = null,
) : Node {

    companion object {
        val mptName = "gui::Data"

        fun converter(value: Value) = value.toData()

        /**
         * The looked-up type is cast to StructuredResolvedType, so a name bound to another kind of
         * type throws ClassCastException.
         */
        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }

    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(
        listOf(
            FieldValue("data", data),
            FieldValue("options", options ?: NullValue),
            FieldValue("modifier", modifier.toMpt(_mptContext_)),
            FieldValue("id", id.value),
        ),
        mptType(_mptContext_),
    )
}

/**
 * Each explicit argument overrides the field read from the receiver. The data and modifier fields
 * must exist, or !! throws NullPointerException. matches__ is also handed to toModifier.
 */
fun Value.toData(
    data: Value? = null,
    options: Value? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
) = Data(
    data = data ?: valueAt("data")!!,
    options = options ?: valueAt("options")?.takeIf { it != NullValue },
    modifier = modifier ?: valueAt("modifier")!!.toModifier(matches__ = matches__),
    id = id ?: valueAt("id")?.takeIf { it != NullValue }?.let { it.asString },
).also { matches__(this, it) }
