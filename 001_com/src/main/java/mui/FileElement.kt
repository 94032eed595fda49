/*
 * Pairs a file path with a uuid as an Element and converts it to an mpt structure value of type
 * mui::FileElement. converter turns a value back into a FileElement through toFileElement.
 */
package mui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

data class FileElement(
    val path: Path,
    override val uuid: String = newUuid()
) : Element {
    companion object {
        val mptName = "mui::FileElement"

        fun mptType(_mptContext_: MptParserContext) =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        fun converter(value: Value) = value.toFileElement()
    }

    override fun toMpt(_mptContext_: MptParserContext) =
        StructureValue(
            fields = listOf(
                FieldValue("path", path.value),
                FieldValue("uuid", uuid.value),
            ),
            type = mptType(_mptContext_)
        )
}
