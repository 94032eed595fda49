/*
 * A string-literal part backed by an expression: its fixed value is the expression's text, while
 * evaluation computes the expression and returns the result's label.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.mpt.exe.evaluate
import com.sellefen.parser.ast.Node

class ExpressionLiteralPart(
    children: List<Node>,
    val expression: Expression
) : StringLiteralPart {
    override val children = children
    override val value = expression.text()

    override suspend fun evaluate(context: EvaluationContext): String {
        return context.evaluate(expression).label()
    }
}
