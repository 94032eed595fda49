/*
 * AST node for an if expression, also a control statement, holding condition, then-branch and
 * optional else-branch.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class IfExpression(override val children: List<Node>, val condition: Expression, val then: Statements, val otherwise: Statements?) : Expression, ControlStatement {
    override val id: String = "if" + position.character
    override val label = "if " + condition.shortenText()
}
