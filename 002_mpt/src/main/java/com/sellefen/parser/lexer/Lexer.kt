package com.sellefen.parser.lexer

import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Position
import com.sellefen.parser.input.Input

/**
 * Reads tokens from an input. Every peek and read, unless told not to, first skips spaces and
 * comments; they are kept in previousEmptySpace until the next token node takes them. The errors
 * found while reading are kept in errors.
 */
interface Lexer {
    companion object {
        val lowercaseLetters: Array<Char> = ('a'..'z').toList().toTypedArray()
        val uppercaseLetters: Array<Char> = ('A'..'Z').toList().toTypedArray()
        val digits: Array<Char> = ('0'..'9').toList().toTypedArray()
        val lineFeeds: Array<Char> = arrayOf('\n', '\r')
    }

    val input: Input

    /**
     * Where the next character is.
     */
    val position: Position

    /**
     * The spaces and comments skipped since the last token node took them.
     */
    val previousEmptySpace: StringBuilder

    val errors: MutableList<ParsingError>

    val hasSevereError: Boolean

    val identifierFirstCharacters: Array<Char>

    val identifierCharacters: Array<Char>

    /**
     * The tokens of more than one character. A token is never read as a shorter one when one of
     * these starts there, so "<=" is not read as "<".
     */
    val possibleTokens: List<String>

    /**
     * True when only spaces are left on the current line, or a line break was just skipped.
     */
    val eol: Boolean

    /**
     * Starts reading from scratch: no errors and no pending spaces.
     */
    fun initialize()

    fun addError(error: ParsingError)

    /**
     * The errors of this category and severity; null matches any.
     */
    fun filterErrors(category: String?, severity: Severity?): List<ParsingError>

    /**
     * Removes the errors of these categories.
     */
    fun clearErrors(vararg categories: String)

    /**
     * Records an error saying what was expected and what was found (by default the text ahead),
     * and stops parsing with it.
     */
    fun parsingFailure(expected: String, actual: String = ""): Nothing

    fun parsingFailure(exception: ParsingException): Nothing

    fun parsingFailure(exception: Throwable): Nothing

    fun isKeyword(token: String): Boolean

    /**
     * Returns the pending spaces and comments and forgets them.
     */
    fun clearPreviousEmptySpace(): String

    /**
     * Reads the spaces and comments that start here and returns them, or "" when there are none.
     */
    fun skipComments(): String

    fun peekToken(expected: String, ignoreCase: Boolean = false): Boolean

    fun peekOneOfTokens(vararg tokens: String): String?

    fun peekOneOfTokens(tokens: List<String>): String?

    /**
     * Reads expected and returns the text read, or returns null and reads nothing.
     */
    fun token(expected: String, ignoreCase: Boolean = false, skip: Boolean = true): String?

    /**
     * The run of characters ahead whose first is in first and the others in characters, or null.
     */
    fun peekTokenWith(characters: Array<Char>, first: Array<Char> = characters): String?

    fun peekTokenWith(vararg ranges: CharRange): String?

    fun peekTokenWith(predicate: (index: Int, character: Char) -> Boolean): String?

    fun peekTokenNotWith(characters: Array<Char>): String?

    fun tokenWith(characters: Array<Char>, first: Array<Char> = characters, skip: Boolean = true): String?

    fun tokenWith(ranges: Array<CharRange>, skip: Boolean = true): String?

    fun tokenWith(skip: Boolean = true, predicate: (index: Int, character: Char) -> Boolean): String?

    /**
     * Reads the run of characters ahead that are not in characters, or returns null when there is
     * none.
     */
    fun tokenNotWith(characters: Array<Char>, skip: Boolean = true): String?

    /**
     * The number of the current line.
     */
    fun line(): Int

    fun errorMessage(expected: String, actual: String): String
}
