/*
 * Gathers one when branch's child nodes, condition and statements while parsing, then builds a
 * WhenCase from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class WhenCaseExpressionBuilder : Builder, MutableList<Node> by mutableListOf() {
    /**
     * Left unset for an else branch, which builds with a null condition.
     */
    var condition by optional<Expression>()
    var then by property<Statements>()

    override fun build(): WhenCase {
        return WhenCase(
            children = ArrayList(this),
            condition = condition,
            then = then
        )
    }
}
