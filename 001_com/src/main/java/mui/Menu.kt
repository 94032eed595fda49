/*
 * Models a menu node with a label, optional mnemonic, experimental flag and child MenuElement
 * entries, and turns it into an MPT structure value whose type is looked up by the name mui::Menu
 * in the parser context.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.nullableAnyResolvedType
import com.sellefen.mpt.model.type.StructuredResolvedType

// public type mui::Menu
data class Menu(
    val mnemonic: String? = null,

    val children: List<MenuElement>,

    override val label: String,

    override val experimental: Boolean = false
) : MenuElement {
    override fun toMpt(_mptContext_: MptParserContext) = StructureValue(
        buildList {
            this += FieldValue("mnemonic", mnemonic.value)
            // Each child converts itself through its own toMpt with the same context, so nested
            // menus recurse down the tree.
            this += FieldValue("children", children.value(nullableAnyResolvedType) { it.toMpt(_mptContext_) })
            this += FieldValue("label", label.value)
            this += FieldValue("experimental", experimental.value)
        },
        mptType(_mptContext_)
    )

    companion object {
        val mptName = "mui::Menu"
        fun converter(value: Value) = value.toMenu()
        // The cast fails if the context resolves this name to something other than a structured
        // type.
        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
