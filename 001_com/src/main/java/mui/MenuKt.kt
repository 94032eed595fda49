/*
 * Builds a Menu from a structured Value. Each field is read unless the caller passes it, every
 * child goes through toMenuElement, and each source/result pair is handed to matches__.
 */
package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asBoolean
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.exe.value.asValueList

fun Value.toMenu(
    mnemonic: String? = null,
    children: List<MenuElement>? = null,
    label: String? = null,
    experimental: Boolean? = null,
    matches__: (Value, Any) -> Unit = { _, _ -> }
): Menu {
    val mnemonic_ = mnemonic ?: valueAt("mnemonic")?.let { if (it != NullValue) it.asString else null }
    // Children are converted before the menu is built, so matches__ receives each child before it
    // receives this menu.
    val children_ = children ?: valueAt("children")!!.asValueList.map { it.toMenuElement(matches__ = matches__) }
    val label_ = label ?: valueAt("label")!!.asString
    val experimental_ = experimental ?: valueAt("experimental")!!.asBoolean
    val res_ = Menu(mnemonic_, children_, label_, experimental_)
    matches__(this, res_)
    return res_
}
