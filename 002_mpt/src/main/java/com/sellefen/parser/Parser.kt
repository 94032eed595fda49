package com.sellefen.parser

import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Keyword
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.lexer.Lexer

/**
 * Reads tokens from lexer into token nodes; each node takes the spaces and comments read before it.
 * A read that doesn't find what it expects fails through lexer.parsingFailure.
 */
interface Parser {
    val lexer: Lexer

    fun readToken(text: String, skipSpaces: Boolean = true): TokenNode {
        if (skipSpaces) lexer.skipSpaces()
        val start = lexer.position
        val token = lexer.token(text, false, false) ?: lexer.parsingFailure("'$text'")
        return TokenNode(start, lexer.clearPreviousEmptySpace(), token)
    }

    fun readOneOfTokens(vararg tokens: String): TokenNode = readOneOfTokens(tokens.asList())

    fun readOneOfTokens(tokens: List<String>): TokenNode =
        readToken(lexer.peekOneOfTokens(tokens) ?: lexer.parsingFailure(tokens.joinToString(", ") { "'$it'" }))

    fun <K : Keyword> peekKeyword(keyword: K): Boolean = lexer.peekToken(keyword.text)

    fun <K : Keyword> readKeyword(keyword: K): KeywordNode<K> {
        if (!lexer.peekToken(keyword.text)) lexer.parsingFailure(keyword.text)
        val start = lexer.position
        lexer.token(keyword.text, false, false)
        return KeywordNode(start, lexer.clearPreviousEmptySpace(), keyword)
    }

    fun <K : Keyword> peekOneOfKeywords(vararg keywords: K): K? = peekOneOfKeywords(keywords.asList())

    fun <K : Keyword> peekOneOfKeywords(keywords: List<K>): K? = keywords.firstOrNull { peekKeyword(it) }

    fun <K : Keyword> readOneOfKeywords(vararg keywords: K): KeywordNode<K> = readOneOfKeywords(keywords.asList())

    fun <K : Keyword> readOneOfKeywords(keywords: List<K>): KeywordNode<K> =
        readKeyword(peekOneOfKeywords(keywords) ?: lexer.parsingFailure(keywords.joinToString(", ") { it.text }))

    /**
     * Whether an identifier that is not a keyword is ahead.
     */
    fun peekIdentifier(): Boolean =
        lexer.peekTokenWith(lexer.identifierCharacters, lexer.identifierFirstCharacters)
            ?.let { !lexer.isKeyword(it) } ?: false

    fun readIdentifier(): IdentifierNode {
        val text = lexer.peekTokenWith(lexer.identifierCharacters, lexer.identifierFirstCharacters)
        if (text == null || lexer.isKeyword(text)) lexer.parsingFailure("identifier")
        return readIdentifier(lexer.identifierFirstCharacters, lexer.identifierCharacters)
    }

    /**
     * Reads a run of characters as an identifier: the first one in first, the others in characters.
     */
    fun readIdentifier(first: Array<Char>, characters: Array<Char>): IdentifierNode {
        lexer.skipSpaces()
        val start = lexer.position
        val text = lexer.tokenWith(characters, first, false) ?: lexer.parsingFailure("identifier")
        return IdentifierNode(start, lexer.clearPreviousEmptySpace(), text)
    }

    /**
     * The spaces and comments left at the end, as an empty token.
     */
    fun finalNode(): Node {
        lexer.skipSpaces()
        return TokenNode(lexer.position, lexer.clearPreviousEmptySpace(), "")
    }
}

/**
 * Peeking moves the spaces and comments ahead into previousEmptySpace.
 */
private fun Lexer.skipSpaces() {
    peekTokenWith { _, _ -> false }
}
