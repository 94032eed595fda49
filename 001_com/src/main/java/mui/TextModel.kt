/*
 * Holds a text document's path, name, extension, read-only flag and content. toMpt converts it to
 * a script structure typed by looking up "mui::TextModel" in the parser context. converter does
 * the reverse by delegating to toTextModel.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class TextModel(
    val path: Path?,
    val name: String,
    val extension: String,
    val readOnly: Boolean,
    val content: String
)
{

    /**
     * These field names must match the keys toTextModel reads with valueAt, so renaming one breaks
     * the round trip.
     */
    fun toMpt(_mptContext_: MptParserContext): StructureValue = StructureValue(
        fields = listOf(
            FieldValue(
                "path",
                this.path.value
            ), FieldValue(
                "name",
                this.name.value
            ), FieldValue(
                "extension",
                this.extension.value
            ), FieldValue(
                "readOnly",
                this.readOnly.value
            ), FieldValue(
                "content",
                this.content.value
            )
        ), type = mptType(_mptContext_)
    )

    companion object {
        val mptName = "mui::TextModel"

        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType = _mptContext_.typeForNamed(TextModel.mptName) as StructuredResolvedType

        fun converter(value: Value): TextModel = value.toTextModel()
    }
}
