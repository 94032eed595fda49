/*
 * Wraps a parenthesized expression, keeping its child nodes and the inner expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ParenthesisExpression(override val children: List<Node>,
                            val expression: Expression) : Expression
