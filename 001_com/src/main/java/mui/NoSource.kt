/*
 * Represents a source that carries only a unique flag, which defaults to false. The companion
 * converter reads it through toNoSource, and toMpt writes it as a one-field structure typed by the
 * name mui::NoSource.
 */
package mui

import com.sellefen.mpt.exe.value.value

data class NoSource(
    val unique: Boolean = false
) : mui.Source {
    companion object {
        fun converter(value: com.sellefen.mpt.exe.value.Value): NoSource {
            return value.toNoSource()
        }

        val mptName = "mui::NoSource"

        fun mptType(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.model.type.StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as com.sellefen.mpt.model.type.StructuredResolvedType
        }
    }

    /**
     * The field key unique is the same key that toNoSource reads back.
     */
    override fun toMpt(_mptContext_: com.sellefen.mpt.model.MptParserContext): com.sellefen.mpt.exe.value.StructureValue {
        return com.sellefen.mpt.exe.value.StructureValue(
            listOf(
                com.sellefen.mpt.exe.value.FieldValue("unique", unique.value)
            ),
            mptType(_mptContext_)
        )
    }
}
