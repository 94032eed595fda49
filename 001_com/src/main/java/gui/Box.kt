/*
 * Models a GUI container node that holds child nodes, an alignment and a modifier, and converts it
 * to an MPT structure value. toMpt turns each field into a named FieldValue, recursing into the
 * children, the alignment and the modifier. It tags the result with the structured type that the
 * parser context registers under mptName. converter goes the other way through Value.toBox.
 */
package gui

import androidx.compose.runtime.internal.StabilityInferred
import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

@StabilityInferred(parameters = 0)
public data class Box(public val children: List<Node> = emptyList(), public val alignment: Alignment
        = Center, public override val modifier: Modifier = Modifier(), public override val id: String?
        = null) : Node {
    /**
     * The field names here must match the ones toBox reads back with valueAt. Each child is
     * converted by its own toMpt.
     */
    public override fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(listOf(FieldValue(
            "children", children.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) }), FieldValue("alignment", alignment.toMpt(_mptContext_)),
            FieldValue("modifier", modifier.toMpt(_mptContext_)), FieldValue("id", id.value)), mptType(_mptContext_))

    public companion object {
        public val mptName: String = "gui::Box"

        public fun converter(value: Value): Box = value.toBox()

        // The cast throws if the context resolves mptName to anything other than a structured
        // type.
        public fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
                _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
