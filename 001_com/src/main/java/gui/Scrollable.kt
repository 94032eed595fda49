/*
 * Converts between the Kotlin scrollable node, which wraps exactly one child, and the MPT
 * structure gui::Scrollable, using the same field-name round trip as Row: toMpt writes child,
 * modifier and id, and Value.toScrollable reads them back.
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

/**
 * Model of the MPT structure `gui::Scrollable`.
 */
data class Scrollable(
    val child: Node,
    override val modifier: gui.Modifier = gui.Modifier(),
    override val id: String? = null,
) : gui.Node {

    /**
     * The child is written through its own toMpt, so a nested tree is serialized recursively in
     * one call.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(
            listOf(
                FieldValue("child", child.toMpt(_mptContext_)),
                FieldValue("modifier", modifier.toMpt(_mptContext_)),
                FieldValue("id", id.value),
            ),
            mptType(_mptContext_),
        )
    }

    companion object {
        val mptName: String = "gui::Scrollable"

        fun converter(value: Value): Scrollable = value.toScrollable()

        /**
         * Throws ClassCastException if the context resolves gui::Scrollable to a type that is not
         * structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}

/**
 * Conversion of a [Value] to a [Scrollable]; fields given as arguments replace the ones read from the value.
 */
fun Value.toScrollable(
    child: gui.Node? = null,
    modifier: gui.Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): gui.Scrollable {

    // A null argument falls back to the value's field, and a missing child or modifier field makes
    // !! throw NullPointerException.
    val _child = child ?: this.valueAt("child")!!.toNode(matches__ = matches__)
    val _modifier = modifier ?: this.valueAt("modifier")!!.toModifier(matches__ = matches__)
    // A missing id and an explicit NullValue both give null.
    val _id = id ?: this.valueAt("id")?.takeIf { it != NullValue }?.asString
    val result = gui.Scrollable(_child, _modifier, _id)
    matches__(this, result)
    return result
}
