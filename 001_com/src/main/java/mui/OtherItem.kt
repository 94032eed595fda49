/*
 * Holds an item with a label, an optional key, two operation values, a uuid and an optional icon,
 * and turns it into a structured value of type "mui::OtherItem". The converter reads one back
 * through toOtherItem.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class OtherItem(
    override val label: String?,
    val key: com.sellefen.mpt.exe.value.Value?,
    val children: com.sellefen.mpt.exe.value.OperationValue,
    val onClick: com.sellefen.mpt.exe.value.OperationValue,
    override val uuid: String,
    override val icon: okio.Path?,
) : mui.Item {
    /**
     * A null key is written as NullValue, which toOtherItem maps back to null, so a missing key
     * survives the round trip.
     */
    override fun toMpt(_mptContext_: MptParserContext): StructureValue =
        com.sellefen.mpt.exe.value.StructureValue(listOf(
            com.sellefen.mpt.exe.value.FieldValue("label", label.getValue()),
            com.sellefen.mpt.exe.value.FieldValue("key", key ?: com.sellefen.mpt.exe.value.NullValue),
            com.sellefen.mpt.exe.value.FieldValue("children", children),
            com.sellefen.mpt.exe.value.FieldValue("onClick", onClick),
            com.sellefen.mpt.exe.value.FieldValue("uuid", uuid.getValue()),
            com.sellefen.mpt.exe.value.FieldValue("icon", icon.getValue())
        ), mui.OtherItem.mptType(_mptContext_))

    companion object {
        val mptName: String = "mui::OtherItem"
        fun converter(value: com.sellefen.mpt.exe.value.Value): mui.OtherItem = value.toOtherItem()
        // The cast throws if the context's type for mptName is not a StructuredResolvedType.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
                _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
