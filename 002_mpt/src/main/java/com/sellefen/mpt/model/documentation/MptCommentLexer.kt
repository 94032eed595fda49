package com.sellefen.mpt.model.documentation

import com.sellefen.parser.input.Input
import com.sellefen.parser.lexer.BasicLexer

class MptCommentLexer(input: Input) : BasicLexer(input) {
    init { initialize() }

    override val possibleTokens: List<String>
        get() = listOf("/**", "/*", "//")

    /**
     * Comments are the content being read here, so none are skipped.
     */
    override fun skipComments(): String = ""
}
