/*
 * Describes a named place in a file, with its path, line and optional icon, as an Element. toMpt
 * converts it to an mpt structure of type mui::FilePartElement with the fields in the order path,
 * name, line, icon, uuid, and converter rebuilds one through toFilePartElement.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class FilePartElement(
    val path: Path,
    val name: String,
    val line: Int,
    val icon: Path? = null,
    override val uuid: String = newUuid()
) : Element {
    companion object {
        val mptName = "mui::FilePartElement"

        fun mptType(_mptContext_: MptParserContext) =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        fun converter(value: Value) = value.toFilePartElement()
    }

    override fun toMpt(_mptContext_: MptParserContext) =
        StructureValue(
            fields = listOf(
                FieldValue("path", path.value),
                FieldValue("name", name.value),
                FieldValue("line", line.value),
                FieldValue("icon", icon.value),
                FieldValue("uuid", uuid.value),
            ),
            type = mptType(_mptContext_)
        )
}
