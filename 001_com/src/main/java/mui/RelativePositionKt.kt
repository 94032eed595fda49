/*
 * Reads a string Value as the RelativePosition with identical text; any other text throws a plain
 * Throwable.
 */
@file:JvmName("RelativePositionKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString

fun Value.toRelativePosition() = asString.let { text -> RelativePosition.entries.find{ it.text == text }?:throw Throwable("RelativePosition entry not found: ${text}") }
