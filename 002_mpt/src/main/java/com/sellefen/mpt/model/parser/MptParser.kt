/*
 * Parses MPT source with one object that plays both the Parser and the Lexer role: every
 * overridden member forwards to the wrapped MptLexer, so position, errors and end-of-line state
 * live only in that lexer and both roles see the same error list. On top of that it adds grammar
 * helpers that run inside a Builder: readList reads separated items up to a terminator, and
 * readOptionalToken accepts a token that may be left out at end of line or before an allowed
 * follower.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.Parser
import com.sellefen.parser.ParsingError
import com.sellefen.parser.ParsingException
import com.sellefen.parser.Severity
import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.Position
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.TreeNode
import com.sellefen.parser.input.Input
import com.sellefen.parser.lexer.Lexer
import kotlin.ranges.CharRange

/**
 * The input argument is only used to build the default lexer; the input property is read back from
 * the lexer, so a custom lexer decides which input is parsed.
 */
class MptParser(input: Input, override val lexer: MptLexer = MptLexer(input)) : Lexer, Parser {
    fun Builder.readList(
        separator: String = ",", termin: List<String> = listOf(")"), block: MptParser.() -> Unit
    ) {
        // Shorthand that allows an empty list and reads the first item with the same block as the
        // rest.
        readList(separator, termin, true, block, block)
    }

    // Reads items separated by the separator until one of the next tokens is found.
    fun Builder.readList(
        separator: String = ",", termin: List<String> = listOf(")"), canBeEmpty: Boolean = true, firstBlock: MptParser.() -> Unit, block: MptParser.() -> Unit
    ) {
        // With canBeEmpty false the first item is read even if a terminator comes next; otherwise
        // a terminator up front yields no items.
        if (!canBeEmpty || lexer.peekOneOfTokens(termin) == null) {
            firstBlock()
            while (lexer.peekOneOfTokens(termin) == null) {
                // The separator node is added to the builder, and a terminator right after it
                // skips the item read, so a trailing separator is accepted: "a, b,)" gives a, ',',
                // b, ',' and stops at ')'.
                add(readToken(separator))
                if (lexer.peekOneOfTokens(termin) == null) {
                    block()
                }
            }
        }
    }

    /**
     * A ';' may be omitted at end of line or right before '}'.
     */
    fun readOptionalSemiColon(next: List<String> = listOf("}")) = readOptionalToken(";", next)
    fun readOptionalToken(optional: String, next: List<String> = listOf()): Node {
        val node: Node
        if (lexer.peekToken(optional)) {
            node = readToken(optional)
            // At end of line the token adds nothing, so only an Information-level note is
            // recorded.
            if (lexer.eol) {
                lexer.addError(
                    ParsingError(
                        node.position, node.endPosition, "'$optional' is optional", Severity.Information
                    )
                )
            }
        } else {
            // When the token is absent, an empty TokenNode at the current position is returned so
            // callers always get a node; in mid-line, absence is reported unless one of next
            // follows.
            if (lexer.eol) {
                node = TokenNode(lexer.position, "", "")
            } else {
                if (lexer.peekOneOfTokens(next) == null) {
                    lexer.parsingFailure("$optional or end of line")
                }
                node = TokenNode(lexer.position, "", "")
            }
        }
        return node
    }

    override fun initialize() = lexer.initialize()

    override fun addError(error: ParsingError) = lexer.addError(error)

    override fun filterErrors(category: String?, severity: Severity?) =
        lexer.filterErrors(category, severity)

    override fun clearErrors(vararg categories: String) = lexer.clearErrors(*categories)

    override fun parsingFailure(expected: String, actual: String) = lexer.parsingFailure(expected, actual)

    override fun parsingFailure(exception: ParsingException) = lexer.parsingFailure(exception)

    override fun parsingFailure(exception: Throwable) = lexer.parsingFailure(exception)

    override fun isKeyword(token: String) = lexer.isKeyword(token)

    override fun clearPreviousEmptySpace(): String = lexer.clearPreviousEmptySpace()

    override fun skipComments(): String = lexer.skipComments()

    override fun peekToken(expected: String, ignoreCase: Boolean) =
        lexer.peekToken(expected, ignoreCase)

    override fun peekOneOfTokens(vararg tokens: String) = lexer.peekOneOfTokens(*tokens)

    override fun peekOneOfTokens(tokens: List<String>) = lexer.peekOneOfTokens(tokens)

    override fun token(expected: String, ignoreCase: Boolean, skip: Boolean) =
        lexer.token(expected, ignoreCase, skip)

    override fun peekTokenWith(characters: Array<Char>, first: Array<Char>) =
        lexer.peekTokenWith(characters, first)

    override fun peekTokenWith(vararg ranges: CharRange) = lexer.peekTokenWith(*ranges)

    override fun peekTokenWith(predicate: (index: Int, character: Char) -> Boolean) =
        lexer.peekTokenWith(predicate)

    override fun peekTokenNotWith(characters: Array<Char>) = lexer.peekTokenNotWith(characters)

    override fun tokenWith(characters: Array<Char>, first: Array<Char>, skip: Boolean) =
        lexer.tokenWith(characters, first, skip)

    override fun tokenWith(ranges: Array<CharRange>, skip: Boolean) = lexer.tokenWith(ranges, skip)

    override fun tokenWith(
        skip: Boolean, predicate: (index: Int, character: Char) -> Boolean
    ) = lexer.tokenWith(skip, predicate)

    override fun tokenNotWith(characters: Array<Char>, skip: Boolean) =
        lexer.tokenNotWith(characters, skip)

    override fun line() = lexer.line()

    override fun errorMessage(expected: String, actual: String) =
        lexer.errorMessage(expected, actual)

    /**
     * These properties read the lexer live, so position and eol change as tokens are consumed.
     */
    override val previousEmptySpace: StringBuilder
        get() = lexer.previousEmptySpace

    override val input: Input
        get() = lexer.input

    override val position: Position
        get() = lexer.position

    override val errors: MutableList<ParsingError>
        get() = lexer.errors

    override val hasSevereError: Boolean
        get() = lexer.hasSevereError

    override val identifierFirstCharacters: Array<Char>
        get() = lexer.identifierFirstCharacters

    override val identifierCharacters: Array<Char>
        get() = lexer.identifierCharacters

    override val possibleTokens: List<String>
        get() = lexer.possibleTokens

    override val eol: Boolean
        get() = lexer.eol
}
