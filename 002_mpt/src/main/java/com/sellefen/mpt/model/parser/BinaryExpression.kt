/*
 * A binary expression node holding its child nodes and two operand expressions joined by an
 * operator node.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class BinaryExpression(
    override val children: List<Node>,
    override val left: Expression,
    override val operator: Node,
    override val right: Expression
) : Expression, AbstractBinaryExpression
