/*
 * Finds the single replaced region between two strings by trimming their common prefix and suffix.
 */
package com.sellefen.mpt.ui.model.code

fun editBetween(old: String, new: String): TextEdit? {
    var start = 0
    val maxCommon = minOf(old.length, new.length)
    while (start < maxCommon && old[start] == new[start]) start++
    if (start == old.length && start == new.length) return null
    // Do not split a surrogate pair at the edit boundaries.
    if (start > 0 && old[start - 1].isHighSurrogate()) start--
    var sufOld = 0
    // The suffix is capped at maxCommon - start so it never overlaps the prefix; "aa" to "aaa"
    // gives start 2 and suffix 0, so the edit is 2..2 becoming 2..3.
    while (sufOld < maxCommon - start &&
        old[old.length - 1 - sufOld] == new[new.length - 1 - sufOld]
    ) {
        sufOld++
    }
    if (sufOld > 0 && new[new.length - sufOld].isLowSurrogate()) sufOld--
    return TextEdit(
        start = start,
        oldEnd = old.length - sufOld,
        newEnd = new.length - sufOld,
    )
}
