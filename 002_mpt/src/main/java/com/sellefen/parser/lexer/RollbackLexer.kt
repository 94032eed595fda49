package com.sellefen.parser.lexer

import com.sellefen.parser.ParsingException
import com.sellefen.parser.input.Input

/**
 * A lexer that can try a reading and go back.
 */
abstract class RollbackLexer(input: Input) : BasicLexer(input) {
    /**
     * Runs block, then puts the input, the pending spaces and the errors back as they were before.
     * Returns what block returned, or false when block failed to parse.
     */
    fun testAndRollback(block: () -> Boolean): Boolean {
        val start = input.position
        val space = previousEmptySpace.toString()
        val errorCount = errors.size
        return try {
            block()
        } catch (_: ParsingException) {
            false
        } finally {
            input.moveTo(start)
            previousEmptySpace.setLength(0)
            previousEmptySpace.append(space)
            while (errors.size > errorCount) errors.removeAt(errors.lastIndex)
        }
    }
}
