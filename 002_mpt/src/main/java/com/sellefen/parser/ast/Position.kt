package com.sellefen.parser.ast

import okio.Path

/**
 * A place in a source file. character is the index of the character from the start of the file
 * (0 for the first one), so positions of one file compare in reading order; line and column start
 * at 1.
 */
data class Position(val path: Path, val character: Int, val line: Int, val column: Int) {
    /**
     * The position just after text when text starts here.
     */
    operator fun plus(text: String): Position {
        var line = line
        var column = column
        var index = 0
        while (index < text.length) {
            val c = text[index]
            // \r\n counts as one line break, as does a lone \r or \n
            if (c == '\n' || c == '\r') {
                if (c == '\r' && index + 1 < text.length && text[index + 1] == '\n') index++
                line++
                column = 1
            } else {
                column++
            }
            index++
        }
        return Position(path, character + text.length, line, column)
    }
}
