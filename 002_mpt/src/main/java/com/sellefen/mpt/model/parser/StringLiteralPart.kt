package com.sellefen.mpt.model.parser

import com.sellefen.mpt.exe.EvaluationContext
import com.sellefen.parser.ast.TreeNode

/**
 * A piece of a string literal: plain text or an embedded expression.
 */
interface StringLiteralPart : TreeNode {
    /**
     * The text of the part; for an expression, its source text.
     */
    val value: String

    suspend fun evaluate(context: EvaluationContext): String
}
