/*
 * Lists the tab names with their display text, and turns an entry into a script string typed as
 * the enum named "mui::TabName".
 */
package mui

import com.sellefen.mpt.exe.value.StringValue
import com.sellefen.mpt.model.MptParserContext
import com.sellefen.mpt.model.type.EnumResolvedType

enum class TabName(val text: String)
{
    Workspace("Workspace"),
    Files("Files"),
    Search("Search"),
    Notifications("Notifications"),
    About("About"),
    Settings("Settings")
    ;

    fun toMpt(_mptContext_: MptParserContext): StringValue = StringValue(this.text, mptType(_mptContext_))

    companion object {
        val mptName = "mui::TabName"

        // The cast throws if the context's type is not an EnumResolvedType.
        fun mptType(_mptContext_: MptParserContext): EnumResolvedType = _mptContext_.typeForNamed(TabName.mptName) as EnumResolvedType
    }
}
