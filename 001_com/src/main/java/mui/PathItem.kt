/*
 * Holds an item that points at a file path, with a uuid and an optional label and icon. It
 * converts to and from a structured value of type "mui::PathItem" through toMpt and the converter.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class PathItem(
    val path: okio.Path,
    override val uuid: String,
    override val label: String? = null,
    override val icon: okio.Path? = null,
) : mui.Item {
    /**
     * Fields go out as path, uuid, label and icon, and toPathItem reads them back by those names,
     * so renaming one here needs the same change there.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        com.sellefen.mpt.exe.value.StructureValue(listOf(
            com.sellefen.mpt.exe.value.FieldValue("path", path.getValue()),
            com.sellefen.mpt.exe.value.FieldValue("uuid", uuid.getValue()),
            com.sellefen.mpt.exe.value.FieldValue("label", label.getValue()),
            com.sellefen.mpt.exe.value.FieldValue("icon", icon.getValue())
        ), mui.PathItem.mptType(_mptContext_))

    companion object {
        val mptName: String = "mui::PathItem"
        fun converter(value: com.sellefen.mpt.exe.value.Value): mui.PathItem = value.toPathItem()
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
                _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
