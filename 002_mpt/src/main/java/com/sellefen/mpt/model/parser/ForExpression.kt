/*
 * Holds a parsed for loop: its bound name, optional type, iterated expression, optional range and
 * body statements.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ForExpression(
    override val children: List<Node>,
    override val name: Name,
    override val type: TypeExpression?,
    override val expression: Expression,
    val range: Expression?,
    val loop: List<Statement>): Expression, ControlStatement, Named, Variable {
    /**
     * The id depends only on position.character.
     */
    override val id = "for${position.character}"
    override val label = "for ${name.name()} in ${expression.shortenText()}"
}
