/*
 * A statement node holding one expression alongside its child nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class ExpressionStatement(
    children: List<Node>,
    val expression: Expression
) : Statement {
    override val children = children
}
