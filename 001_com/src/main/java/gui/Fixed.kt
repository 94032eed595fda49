/*
 * Converts between the Kotlin Fixed size and the gui::Fixed structure. toMpt packs the pixel count
 * into a StructureValue of the context's named type, and Value.toFixed rebuilds it, with converter
 * delegating there.
 */
package gui

import com.sellefen.mpt.exe.value.FieldValue
import com.sellefen.mpt.exe.value.StructureValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.getAsInt
import com.sellefen.mpt.exe.value.getValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.StructuredResolvedType

/** Fixed, occupy strict given amount of pixels. */
data class Fixed(
    val size: Int
) : Size {

    companion object {
        val mptName = "gui::Fixed"

        /**
         * The `as` cast throws ClassCastException if the context resolves the name to a type that
         * is not structured.
         */
        fun mptType(_mptContext_: MptParserContext): StructuredResolvedType {
            return _mptContext_.typeForNamed(mptName) as StructuredResolvedType
        }

        fun converter(value: Value): Fixed {
            return value.toFixed()
        }
    }

    override fun toMpt(_mptContext_: MptParserContext): StructureValue {
        return StructureValue(listOf(
            FieldValue("size", size.getValue())
        ), mptType(_mptContext_))
    }
}


fun Value.toFixed(
    size: Int? = null,
    matches__: (Value, Any) -> Unit = { _,_ -> }
) : Fixed {
    // A non-null size argument overrides the stored value; otherwise a missing "size" field throws
    // through `!!`.
    val kotlin__ = Fixed(size ?: valueAt("size")!!.getAsInt())
    // The caller's hook receives the source value and the result before return.
    matches__(this, kotlin__)
    return kotlin__
}
