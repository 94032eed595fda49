/*
 * Holds a parsed variable declaration, its child nodes, name, optional type and expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class VariableDeclaration(
    override val children: List<Node>,
    override val name: Name,
    override val type: TypeExpression?,
    override val expression: Expression
) : Statement, Variable
