/*
 * Gathers an operation body's nodes in its own mutable list, tracking statements separately, then
 * builds a Statements node from both.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

class StatementsBuilder : Builder, MutableList<Node> by mutableListOf() {
    private val statementList = mutableListOf<Statement>()

    /**
     * A null value adds nothing and returns false, so callers can tell no statement was found.
     */
    fun statement(value: Statement?): Boolean {
        value?.let {
            statementList.add(it)
            add(it)
        }
        return value != null
    }

    /**
     * Copies the node list so later edits to the builder don't change the built node.
     */
    override fun build(): Statements {
        return Statements(
            ArrayList(this),
            statementList,
        )
    }
}
