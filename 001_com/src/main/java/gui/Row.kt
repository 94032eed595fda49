/*
 * Converts between the Kotlin row node and the MPT structure gui::Row: toMpt writes each property
 * as a named field of a StructureValue, and Value.toRow reads those same field names back,
 * converting nested values through their own converters.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Model of the MPT structure `gui::Row`.
 */
data class Row(
    val children: List<Node> = emptyList(),
    val arrangement: gui.Arrangement = gui.SpacedBy(),
    val alignment: gui.Alignment = gui.Center,
    override val modifier: gui.Modifier = gui.Modifier(),
    override val id: String? = null,
) : gui.Node {

    /**
     * The field names written here are the keys toRow reads, so renaming either side breaks the
     * round trip; each child is converted through its own toMpt.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("children", children.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) }),
                FieldValue("arrangement", arrangement.toMpt(_mptContext_)),
                FieldValue("alignment", alignment.toMpt(_mptContext_)),
                FieldValue("modifier", modifier.toMpt(_mptContext_)),
                FieldValue("id", id.value),
            ),
            mptType(_mptContext_),
        )
    }

    companion object {
        val mptName: String = "gui::Row"

        fun converter(value: Value): Row = value.toRow()

        /**
         * The cast throws ClassCastException if the context resolves gui::Row to a type that is
         * not structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

/**
 * Conversion of a [Value] to a [Row]; fields given as arguments replace the ones read from the value.
 */
fun Value.toRow(
    children: List<gui.Node>? = null,
    arrangement: gui.Arrangement? = null,
    alignment: gui.Alignment? = null,
    modifier: gui.Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): gui.Row {

    // A null argument means "read from the value", so arguments can replace fields but cannot
    // clear them; a missing required field makes !! throw NullPointerException.
    val _children = children ?: this.valueAt("children")!!.asValueList.map { it.toNode(matches__ = matches__) }
    val _arrangement = arrangement ?: this.valueAt("arrangement")!!.toArrangement(matches__)
    val _alignment = alignment ?: this.valueAt("alignment")!!.toAlignment(matches__)
    val _modifier = modifier ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
    // id is the one optional field: a missing entry and an explicit NullValue both give null.
    val _id = id ?: this.valueAt("id")?.takeIf { it != NullValue }?.asString
    val result = gui.Row(_children, _arrangement, _alignment, _modifier, _id)
    // The callback receives the source value and the finished row, after the nested conversions
    // have been handed the same callback.
    matches__(this, result)
    return result
}
