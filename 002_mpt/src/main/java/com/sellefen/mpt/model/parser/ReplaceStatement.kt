/*
 * Holds a parsed replace statement: a named, optionally typed variable bound to a match query,
 * plus the statements of its loop body.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TreeNode

class ReplaceStatement(
        override val children: List<Node>,
        override val name: Name,
        override val type: TypeExpression?,
        val query: MatchAccess,
        val loop: List<Statement>
): Statement, ControlStatement, Named, Variable {
    /**
     * source is the inner expression that the query matches against, while expression exposes the
     * whole query.
     */
    val source: Expression = query.expression

    override val expression: Expression = query

    /**
     * For example, a position whose character is 7 gives the id replace7.
     */
    override val id = "replace" + position.character
    override val label = "replace " + expression.shortenText()
}
