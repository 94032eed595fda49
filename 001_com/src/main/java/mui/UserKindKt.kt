/*
 * Turns an MPT string into the UserKind whose text matches exactly, and throws otherwise.
 */
@file:JvmName("UserKindKt")

package mui

import com.sellefen.mpt.exe.value.Value
import com.sellefen.mpt.exe.value.asString

fun Value.toUserKind(): UserKind {
    val text = this.asString
    return UserKind.entries.firstOrNull { it.text == text } ?: throw Throwable("UserKind entry not found: $text")
}
