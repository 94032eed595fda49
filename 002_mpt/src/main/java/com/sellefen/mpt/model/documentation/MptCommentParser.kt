package com.sellefen.mpt.model.documentation

import com.sellefen.parser.Parser
import com.sellefen.parser.input.Input
import com.sellefen.parser.lexer.Lexer

class MptCommentParser(input: Input, override val lexer: Lexer = MptCommentLexer(input)) : Parser, Lexer by lexer {

    /**
     * Each line is trimmed and loses one leading "* " or "*"; for example, "  * foo " becomes
     * "foo".
     */
    private fun cleaned(text: String) =
            text.split('\n', '\r')
                    .joinToString("\n") { line ->
                        val trimmed = line.trim()
                        when {
                            trimmed.startsWith("* ") -> trimmed.substring(2)
                            trimmed.startsWith("*") -> trimmed.substring(1)
                            else -> trimmed
                        }
                    }

    fun readComment(): List<String> {
        val result = mutableListOf<String>()
        var token = peekOneOfTokens("/**", "/*", "//")
        // The loop ends as soon as the next input is not a comment opener.
        while (token != null) {
            readToken(token)
            // Block comments run until "*/", line comments until the end of the line
            result.add(if (token == "/*" || token == "/**") {
                val builder = StringBuilder()
                while (peekToken("*/").not()) builder.append(input.skipOne())
                readToken("*/")
                cleaned(builder.toString())
            } else tokenNotWith(arrayOf('\n', '\r')) ?: "")
            token = peekOneOfTokens("/**", "/*", "//")
        }
        return result
    }
}
