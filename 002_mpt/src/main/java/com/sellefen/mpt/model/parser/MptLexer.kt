/*
 * Lexer rules for the language: identifier characters, keywords from Mpt, and multi-character
 * operator tokens.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.input.Input
import com.sellefen.parser.lexer.Lexer
import com.sellefen.parser.lexer.RollbackLexer

class MptLexer(input: Input) : RollbackLexer(input) {
    init {
        initialize()
    }

    companion object {
        val lowercaseAccentLetters = arrayOf('à', 'é', 'è', 'ï', 'ô', 'ù', 'ü', 'û', 'ç')
    }

    /**
     * Identifiers start with an ASCII letter, a listed accented lowercase letter or an underscore.
     * Digits may follow the first character.
     */
    override val identifierFirstCharacters = Lexer.lowercaseLetters + Lexer.uppercaseLetters + lowercaseAccentLetters + arrayOf('_')

    override val identifierCharacters = Lexer.lowercaseLetters + Lexer.uppercaseLetters + lowercaseAccentLetters + Lexer.digits + arrayOf('_')

    /**
     * The match is exact and case-sensitive, so "if" is a keyword and "If" is not.
     */
    override fun isKeyword(token: String) = Mpt.entries.any { it.text == token }

    /**
     * Each longer token comes before any token that is its prefix, such as "..<" before "..".
     */
    override val possibleTokens = listOf(
        "?..", "...",
        "..<", "..",
        "!=", "==",
        ">=", "<=",
        "+=", "-=", "*=", "/=",
        "::",
        "->",
        "?[",
        "!!", "?.", "?:",
        "@@",
    )
}
