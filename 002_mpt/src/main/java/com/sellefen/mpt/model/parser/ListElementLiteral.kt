/*
 * One element of a list literal: an optional unfold keyword followed by the element's expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node

class ListElementLiteral(
    override val children: List<Node>,
    val unfold: KeywordNode<Mpt>?,
    override val expression: Expression
) : StructuredElementLiteral {
    /**
     * List elements have no name, so this is always null.
     */
    override val argumentName: String? = null
}
