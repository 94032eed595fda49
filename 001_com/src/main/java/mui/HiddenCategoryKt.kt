/*
 * Reads the global mpt value mui::hiddenCategory, using NullValue when the name is unbound, and
 * exposes it as a String through asString.
 */
@file:JvmName("HiddenCategoryKt")

package mui

import com.sellefen.mpt.exe.value.NullValue
import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString
import com.sellefen.mpt.model.MptParserContext

fun hiddenCategoryValue(_mptContext_: MptParserContext): Value =
    _mptContext_.valueForName("mui::hiddenCategory") ?: NullValue

fun hiddenCategory(_mptContext_: MptParserContext): String = hiddenCategoryValue(_mptContext_).asString
