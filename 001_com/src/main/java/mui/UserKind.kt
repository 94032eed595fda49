/*
 * Lists the three user kinds with their text forms. Each kind turns into an MPT string value typed
 * by the enum type named "mui::UserKind".
 */
package mui

import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.EnumResolvedType

/**
 * Enumération des types d'utilisateur.
 * 
 * @property text La représentation textuelle de ce type.
 */
enum class UserKind(val text: String) {
    Owner("owner"),

    User("user"),

    Evaluator("evaluator");

    fun toMpt(_mptContext_: MptParserContext): StringValue {
        // Only the text is stored, and the enum type is looked up again on each call.
        return StringValue(text, mptType(_mptContext_))
    }

    companion object {
        val mptName: String = "mui::UserKind"

        fun mptType(_mptContext_: MptParserContext): EnumResolvedType {
            return _mptContext_.typeForNamed(mptName) as EnumResolvedType
        }
    }
}
