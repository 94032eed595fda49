/*
 * Defines the Editor record and converts it in both directions between Kotlin and the structured
 * value form. toMpt writes each property as a named field of a StructureValue, typed by looking up
 * mui::Editor in the parser context. Value.toEditor reads the same field names back, and a nested
 * Item goes through its own toMpt and toItem conversions.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsPath
import com.sellefen.mpt.exe.value.getAsString
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class Editor(
    val uuid: String,
    val title: String,
    val path: Path?,
    val model: Value?,
    val item: Item?
) {

    companion object {
        /**
         * Qualified name used both to look up the structured type and to identify values of this
         * kind.
         */
        val mptName = "mui::Editor"
        fun converter(value: Value) = value.toEditor()

        /**
         * The context must resolve mui::Editor to a structured type, or this cast throws.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

    }

    /**
     * A null model or item is written as NullValue, so the structure always holds all five fields.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue {
        val content = listOf(
            FieldValue("uuid", uuid.getValue()),
            FieldValue("title", title.getValue()),
            FieldValue("path", path.getValue()),
            FieldValue("model", model ?: NullValue),
            FieldValue("item", (item?.toMpt(_mptContext_)) ?: NullValue),
        )
        return StructureValue(content, mptType(_mptContext_))
    }

}

/**
 * Each argument overrides its field. uuid and title must be present when not passed, while a
 * missing or NullValue path, model or item becomes null.
 */
fun Value.toEditor(
    uuid: String? = null,
    title: String? = null,
    path: Path? = null,
    model: Value? = null,
    item: Item? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> },
): Editor {
    val kotlin__ = Editor(
        uuid = (uuid ?: valueAt("uuid")!!.getAsString()),
        title = (title ?: valueAt("title")!!.getAsString()),
        path = (path ?: valueAt("path")?.let { if (it != NullValue) it.getAsPath() else null }),
        model = (model ?: valueAt("model")?.let { if (it != NullValue) it else null }),
        item = (item ?: valueAt("item")?.let { if (it != NullValue) it.toItem(matches = matches__) else null }),
    )
    // Hands the callback the source value and the finished Editor; the same callback is also given
    // to toItem for a nested item.
    matches__(this, kotlin__)
    return kotlin__
}
