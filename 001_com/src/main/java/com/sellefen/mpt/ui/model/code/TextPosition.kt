/*
 * Line/column position, ordered by line first and then by column.
 */
package com.sellefen.mpt.ui.model.code

data class TextPosition(val line: Int, val column: Int) : Comparable<TextPosition> {

    override fun compareTo(other: TextPosition): Int =
        if (line != other.line) line.compareTo(other.line)
        else column.compareTo(other.column)

    /**
     * Gives the position after inserting text here. For example, "ab\ncd" from (2,5) gives (3,2).
     */
    fun after(text: String): TextPosition {
        val lastNewLine = text.lastIndexOf('\n')
        return if (lastNewLine < 0) copy(column = column + text.length)
        else TextPosition(line + text.count { it == '\n' }, text.length - lastNewLine - 1)
    }

    companion object {
        val zero = TextPosition(0, 0)
    }
}
