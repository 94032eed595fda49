/*
 * Converts between the Kotlin Icon node and the gui::Icon structure. toMpt writes five fields,
 * nesting the modifier's own structure. Value.toIcon rebuilds the node, converting the nested
 * modifier through toModifier. Its matches__ hook is shared with that nested call.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsInt
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class Icon(
    val icon: Path,
    val width: Int? = null,
    val height: Int? = null,
    override val modifier: Modifier = Modifier(),
    override val id: String? = null
) : Node {


    companion object {
        val mptName = "gui::Icon"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        fun converter(value: Value): Icon {
            return value.toIcon()
        }
    }

    /**
     * Nullable width, height and id are passed to getValue as they are, and modifier becomes a
     * nested StructureValue built with the same context.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(listOf(
            FieldValue("icon", icon.getValue()),
            FieldValue("width", width.getValue()),
            FieldValue("height", height.getValue()),
            FieldValue("modifier", modifier.toMpt(_mptContext_)),
            FieldValue("id", id.getValue())
        ), mptType(_mptContext_))
    }
}


fun Value.toIcon(
    icon: Path? = null,
    width: Int? = null,
    height: Int? = null,
    modifier: Modifier? = null,
    id: String? = null,
    matches__: (Value, Any) -> Unit = { _,_ -> }
) : Icon {
    // Arguments override stored fields. icon and modifier must be present or `!!` throws; width,
    // height and id become null when the field is missing or holds NullValue.
    val kotlin__ = Icon(
        icon ?: valueAt("icon")!!.getAsPath(),
        width ?: valueAt("width")?.takeIf { it != NullValue }?.let { it.getAsInt() } ,
        height ?: valueAt("height")?.takeIf { it != NullValue }?.let { it.getAsInt() } ,
        modifier ?: valueAt("modifier")!!.toModifier(matches__ = matches__),
        id ?: valueAt("id")?.takeIf { it != NullValue }?.let { it.getAsString() } 
    )
    // Reports this value and the finished Icon last, after any nested modifier report.
    matches__(this, kotlin__)
    return kotlin__
}
