/*
 * Start offset of each line in text joined with one '\n' per line; ["ab","cde"] gives [0,3].
 */
@file:JvmName("SyntaxHighlighterKt")

package com.sellefen.mpt.ui.model.code

fun lineStarts(lines: List<String>): IntArray {
    val out = IntArray(lines.size)
    var offset = 0
    lines.forEachIndexed { i, line ->
        out[i] = offset
        offset += line.length + 1
    }
    return out
}
