/*
 * Declares the closed family of source kinds, each of which can turn itself into a structure
 * value, together with the type lookup and converter for mui::Source.
 */
package mui

import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

sealed interface Source {
    fun toMpt(_mptContext_: MptParserContext): StructureValue

    companion object {
        val mptName = "mui::Source"

        fun mptType(_mptContext_: MptParserContext) = _mptContext_.typeForNamed(mptName)
            as StructuredResolvedType

        fun converter(value: Value): Source = value.toSource()
    }
}
