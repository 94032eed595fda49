/*
 * Gathers parsed child nodes and an expression, then builds an ExpressionStatement from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class ExpressionStatementBuilder : Builder, MutableList<Node> by mutableListOf() {
    var expression by property<Expression>()
    /**
     * Copies the collected nodes, so later additions to the builder leave the built statement
     * unchanged.
     */
    override fun build() = ExpressionStatement(ArrayList(this), expression)
}
