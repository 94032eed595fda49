/*
 * Enum of three placement choices, each carrying the text used as its mpt string, resolved against
 * "mui::RelativePosition".
 */
package mui

import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.EnumResolvedType

enum class RelativePosition(val text: String){
    Instead("Instead"),
    After("After"),
    Before("Before");
    companion object {
        val mptName = "mui::RelativePosition"
        fun mptType(_mptContext_: MptParserContext): EnumResolvedType {
            return _mptContext_.typeForNamed(mptName) as EnumResolvedType
        }
    }
    /**
     * The stored text, not the constant's name, is what toRelativePosition later matches on.
     */
    fun toMpt(_mptContext_: MptParserContext) = StringValue(text, mptType(_mptContext_))
}
