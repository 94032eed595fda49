/*
 * Wraps a single path in a structured value of type "mui::PluginJar". Unlike the item classes, it
 * has no converter and does not implement Item.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

data class PluginJar(
    val _constant: okio.Path) {
    fun toMpt(_mptContext_: MptParserContext): StructureValue =
        com.sellefen.mpt.exe.value.StructureValue(listOf(
            com.sellefen.mpt.exe.value.FieldValue("_constant", _constant.getValue())
        ), mui.PluginJar.mptType(_mptContext_))

    companion object {
        val mptName: String = "mui::PluginJar"
        // The cast throws if the named type is not a StructuredResolvedType.
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
                _mptContext_.typeForNamed(mptName) as StructuredResolvedType
    }
}
