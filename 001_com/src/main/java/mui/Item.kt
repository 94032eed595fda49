/*
 * Common interface for items that can be written as interpreter structure values; its companion
 * resolves the named structured type and turns a value back into an item through toItem.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType
import okio.Path

sealed interface Item {
    companion object {
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType =
            _mptContext_.typeForNamed(mptName) as StructuredResolvedType

        val mptName: String = "mui::Item"

        fun converter(value: Value) = value.toItem()
    }

    val uuid: String

    val label: String?

    val icon: Path?

    fun toMpt(_mptContext_: MptParserContext): StructureValue
}
