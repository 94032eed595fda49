/*
 * Models a unary expression as an operator node applied to one operand.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class UnaryExpression(override val children: List<Node>, val operator: Node, val expression: Expression) : Expression
