/*
 * Collects child nodes as a mutable list; build copies them into a new BreakStatement.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node

class BreakStatementBuilder: Builder,
    MutableList<Node> by mutableListOf() {

    override fun build(): BreakStatement {
        return BreakStatement(this.toMutableList())

    }

}
