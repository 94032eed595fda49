/*
 * Implements the Lexer contract over an Input. Every peek calls skipSpaces, which appends the text
 * from skipComments to previousEmptySpace, and a reader takes that text through
 * clearPreviousEmptySpace when it builds a node. Token matching goes through matches, which
 * rejects a prefix of a longer entry of possibleTokens and a word cut off inside a longer word.
 * Runs of characters go through runLength, which both the peek and read variants share. A failure
 * adds its ParsingError to errors before throwing, so the error stays there unless a caller such
 * as testAndRollback removes it.
 */
package com.sellefen.parser.lexer

import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Position
import com.sellefen.parser.input.Input

/**
 * A lexer for C-like languages: words made of letters, digits and _, the tokens listed in
 * possibleTokens read longest first, and //, /* */ and /** */ comments. Peeking skips the spaces
 * and comments ahead (what skipComments reads) into previousEmptySpace, so position is then where
 * the next token starts.
 */
abstract class BasicLexer(final override val input: Input) : Lexer {
    /**
     * Holds the text skipped since the last node took it; it grows with each skip until
     * clearPreviousEmptySpace empties it.
     */
    override val previousEmptySpace = StringBuilder()

    override val errors: MutableList<ParsingError> = mutableListOf()

    override val position: Position
        get() = input.position

    override val hasSevereError: Boolean
        get() = errors.any { it.severity == Severity.Severe }

    override val identifierFirstCharacters: Array<Char> =
        Lexer.lowercaseLetters + Lexer.uppercaseLetters + arrayOf('_')

    override val identifierCharacters: Array<Char> =
        Lexer.lowercaseLetters + Lexer.uppercaseLetters + Lexer.digits + arrayOf('_')

    override val possibleTokens: List<String> = emptyList()

    /**
     * Peeking can leave the input past the line's end, so both the pending space and the input
     * ahead are checked.
     */
    override val eol: Boolean
        get() {
            // A line break already moved into the pending space by an earlier peek counts as the
            // end of the line.
            if (previousEmptySpace.any { it == '\n' || it == '\r' }) return true
            var index = 0
            while (true) {
                // The end of the input also counts as the end of a line.
                val c = input.peekAt(index) ?: return true
                when {
                    c == '\n' || c == '\r' -> return true
                    c.isWhitespace() -> index++
                    // A line comment also ends the line.
                    else -> return c == '/' && input.peekAt(index + 1) == '/'
                }
            }
        }

    /**
     * Only the errors and the pending space are reset; the input stays where it is.
     */
    override fun initialize() {
        errors.clear()
        previousEmptySpace.setLength(0)
    }

    override fun addError(error: ParsingError) {
        errors.add(error)
    }

    override fun filterErrors(category: String?, severity: Severity?): List<ParsingError> =
        errors.filter { (category == null || it.category == category) && (severity == null || it.severity == severity) }

    override fun clearErrors(vararg categories: String) {
        errors.removeAll { it.category in categories }
    }

    /**
     * Spaces are skipped first, so the error starts where the unexpected text begins. Its end is
     * that position plus the found text: at column 5 with "foo" found, it ends at column 8. At the
     * end of the input, found is "", so the range has no width and the message says the end was
     * reached.
     */
    override fun parsingFailure(expected: String, actual: String): Nothing {
        skipSpaces()
        val found = actual.ifEmpty { upcoming() }
        parsingFailure(ParsingException(position, position + found, errorMessage(expected, found)))
    }

    /**
     * The error is recorded before the throw, so it stays in errors even after the exception is
     * caught.
     */
    override fun parsingFailure(exception: ParsingException): Nothing {
        addError(exception.error)
        throw exception
    }

    override fun parsingFailure(exception: Throwable): Nothing =
        if (exception is ParsingException) {
            parsingFailure(exception)
        } else {
            // Any other throwable becomes an error with no width at the current position, using
            // its message or, when that is null, its toString.
            parsingFailure(ParsingException(position, position, exception.message ?: exception.toString()))
        }

    override fun errorMessage(expected: String, actual: String): String =
        if (actual.isEmpty()) "Expected $expected but reached the end" else "Expected $expected but found '$actual'"

    override fun isKeyword(token: String): Boolean = false

    /**
     * Each piece of space goes to one node only; a second call with nothing skipped in between
     * returns "".
     */
    override fun clearPreviousEmptySpace(): String {
        val space = previousEmptySpace.toString()
        previousEmptySpace.setLength(0)
        return space
    }

    /**
     * Reads the spaces and the //, /* */ and /** */ comments that start here. An unclosed comment
     * runs to the end of the input.
     */
    override fun skipComments(): String {
        val builder = StringBuilder()
        while (true) {
            val c = input.peekAt() ?: break
            when {
                c.isWhitespace() -> builder.append(input.skipOne())
                // The comment stops before its line break, which the next round of the loop reads
                // as a space.
                input.peek(2) == "//" -> {
                    while (!input.eof && input.peekAt() != '\n' && input.peekAt() != '\r') builder.append(input.skipOne())
                }
                input.peek(2) == "/*" -> {
                    builder.append(input.skip(2))
                    while (!input.eof && input.peek(2) != "*/") builder.append(input.skipOne())
                    input.skip(2)?.let { builder.append(it) }
                }
                else -> break
            }
        }
        return builder.toString()
    }

    /**
     * Moves the spaces and comments ahead into previousEmptySpace.
     */
    protected fun skipSpaces() {
        // Appending keeps what earlier peeks skipped; a second call at the same place reads
        // nothing, so no text is doubled.
        previousEmptySpace.append(skipComments())
    }

    /**
     * Whether expected is ahead as a whole token: not the start of a longer token of
     * possibleTokens, nor, for a word, the start of a longer word.
     */
    private fun matches(expected: String, ignoreCase: Boolean): Boolean {
        val ahead = input.peek(expected.length) ?: return false
        if (!ahead.equals(expected, ignoreCase)) return false
        // With possibleTokens ["<="], "<" is rejected in front of "<=" because the longer token is
        // ahead.
        if (possibleTokens.any {
                it.length > expected.length && it.startsWith(expected, ignoreCase) &&
                    input.peek(it.length)?.equals(it, ignoreCase) == true
            }) return false
        // "if" in front of "ifx" fails because f and x are both identifier characters, while "("
        // in front of "x" passes because ( is not one.
        val next = input.peekAt(expected.length)
        return expected.isEmpty() || next == null || expected.last() !in identifierCharacters || next !in identifierCharacters
    }

    /**
     * The token ahead, as shown in an error: a word, a token of possibleTokens or one character;
     * empty at the end.
     */
    private fun upcoming(): String =
        peekTokenWith(identifierCharacters)
            ?: possibleTokens.filter { input.peek(it.length) == it }.maxByOrNull { it.length }
            ?: input.peekAt()?.toString()
            ?: ""

    /**
     * A peek moves position past the spaces ahead even when it returns false.
     */
    override fun peekToken(expected: String, ignoreCase: Boolean): Boolean {
        skipSpaces()
        return matches(expected, ignoreCase)
    }

    override fun peekOneOfTokens(vararg tokens: String): String? = peekOneOfTokens(tokens.asList())

    /**
     * The first match in list order wins; a listed token is still rejected where a longer entry of
     * possibleTokens is ahead.
     */
    override fun peekOneOfTokens(tokens: List<String>): String? {
        skipSpaces()
        return tokens.firstOrNull { matches(it, false) }
    }

    /**
     * With skip false, the caller must already have skipped spaces, as Parser.readToken does;
     * otherwise a leading space makes the match fail.
     */
    override fun token(expected: String, ignoreCase: Boolean, skip: Boolean): String? {
        if (skip) skipSpaces()
        return if (matches(expected, ignoreCase)) input.skip(expected.length) else null
    }

    /**
     * The length of the run of characters ahead that pass predicate.
     */
    private fun runLength(predicate: (index: Int, character: Char) -> Boolean): Int {
        // The index is the offset from position, and the run stops at the first character that
        // fails the predicate or at the end.
        var index = 0
        while (true) {
            val c = input.peekAt(index) ?: return index
            if (!predicate(index, c)) return index
            index++
        }
    }

    /**
     * A run of no characters gives null rather than "".
     */
    private fun peekRun(predicate: (index: Int, character: Char) -> Boolean): String? {
        skipSpaces()
        val length = runLength(predicate)
        return if (length > 0) input.peek(length) else null
    }

    /**
     * skip(length) cannot return null here, because runLength counted only characters that exist.
     */
    private fun readRun(skip: Boolean, predicate: (index: Int, character: Char) -> Boolean): String? {
        if (skip) skipSpaces()
        val length = runLength(predicate)
        return if (length > 0) input.skip(length) else null
    }

    /**
     * With Parser's identifier sets, "x1" is a run of 2, but "1x" gives null because a digit is
     * not in first.
     */
    override fun peekTokenWith(characters: Array<Char>, first: Array<Char>): String? =
        peekRun { index, c -> if (index == 0) c in first else c in characters }

    override fun peekTokenWith(vararg ranges: CharRange): String? =
        peekRun { _, c -> ranges.any { c in it } }

    override fun peekTokenWith(predicate: (index: Int, character: Char) -> Boolean): String? =
        peekRun(predicate)

    /**
     * For example, lineFeeds as characters gives the rest of the current line.
     */
    override fun peekTokenNotWith(characters: Array<Char>): String? =
        peekRun { _, c -> c !in characters }

    override fun tokenWith(characters: Array<Char>, first: Array<Char>, skip: Boolean): String? =
        readRun(skip) { index, c -> if (index == 0) c in first else c in characters }

    override fun tokenWith(ranges: Array<CharRange>, skip: Boolean): String? =
        readRun(skip) { _, c -> ranges.any { c in it } }

    override fun tokenWith(skip: Boolean, predicate: (index: Int, character: Char) -> Boolean): String? =
        readRun(skip, predicate)

    override fun tokenNotWith(characters: Array<Char>, skip: Boolean): String? =
        readRun(skip) { _, c -> c !in characters }

    override fun line(): Int = position.line
}
