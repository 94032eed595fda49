/*
 * Models an assignment as both a statement and a binary expression. The assigned target's
 * assignable is the left side, and the assigned expression is the right side.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Assignment(
    override val children: List<Node>,
    val assigned: VariableAssignment,
    override val operator: Node,
    val expression: Expression,
): Statement, AbstractBinaryExpression {

    /**
     * Computed once, when the object is constructed.
     */
    override val left: Assignable = assigned.assignable

    override val right: Expression = expression

}
