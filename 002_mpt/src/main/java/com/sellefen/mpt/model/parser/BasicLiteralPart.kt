/*
 * A literal text segment of a string literal: evaluating it ignores the context and returns the
 * stored value unchanged.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.parser.ast.Node

internal class BasicLiteralPart(
    override val children: List<Node>,
    override val value: String
) : StringLiteralPart {
    override suspend fun evaluate(context: EvaluationContext): String = value
}
