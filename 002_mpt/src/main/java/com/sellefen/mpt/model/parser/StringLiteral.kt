/*
 * Models a string literal made of parts. If its first child is a triple-quote token it is
 * multiline, and trimIndent is applied both to the static value built in init and to the runtime
 * result of evaluate.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class StringLiteral(
    override val children: List<Node>,
    val values: List<StringLiteralPart>,
) : Literal {
    val multiline: Boolean
    val value: String

    suspend fun evaluate(context: EvaluationContext): String {
        val joined = buildString {
            values.forEach {
                append(it.evaluate(context))
            }
        }
        return if (multiline) {
            joined.trimIndent()
        } else {
            joined
        }
    }

    init {
        val firstTextToken = children
            .firstOrNull() as? TokenNode
        // An empty child list or a different first token gives false.
        multiline = firstTextToken
            ?.content == "\"\"\""
        val joined = values.joinToString("") {
            it.value
        }
        value = if (multiline) {
            joined.trimIndent()
        } else {
            joined
        }
    }
}
