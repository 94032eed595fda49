/*
 * Column node that serializes itself to an mpt structure. toMpt builds five named fields in a
 * fixed order, converting each child, the arrangement, the alignment and the modifier through
 * their own toMpt and the id through value. The companion resolves the structure type by name and
 * delegates decoding to toColumn.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

/**
 * Defaults give an empty column: SpacedBy() arrangement, TopStart alignment, default Modifier and
 * no id.
 */
public data class Column(
    public val children: List<Node> = listOf(), 
    public val arrangement: Arrangement = SpacedBy(), 
    public val alignment: Alignment = TopStart, 
    override val modifier: Modifier = Modifier(), 
    override val id: String? = null, 
) : Node {
    override fun toMpt(_mptContext_ : MptParserContext) = StructureValue(listOf(FieldValue("children", children.value(nullableAnyResolvedType, { _kotlin__0 -> _kotlin__0.toMpt(_mptContext_)})), FieldValue("arrangement", arrangement.toMpt(_mptContext_)), FieldValue("alignment", alignment.toMpt(_mptContext_)), FieldValue("modifier", modifier.toMpt(_mptContext_)), FieldValue("id", id.value)), type=mptType(_mptContext_))
    public companion object {
        public val mptName: String = "gui::Column"
        public inline fun converter(value: Value): Column = value.toColumn()
        public fun mptType(_mptContext_ : MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
