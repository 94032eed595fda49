/*
 * Collects a replace statement's name, optional type, query and loop body, then builds a
 * ReplaceStatement from them. Each loop statement enters both the loop list and the ordered child
 * list, so the children keep source order.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ReplaceStatementBuilder: Builder, MutableList<Node> by mutableListOf() {
    var name: Name by property()
    var type: TypeExpression? by optional()
    var query: MatchAccess by property()

    private val loopList: MutableList<Statement> = mutableListOf()

    /**
     * A null statement adds nothing and yields false, which lets the caller see whether a
     * statement was taken.
     */
    fun loop(value: Statement?): Boolean {
        value?.let {
            loopList.add(value)
            add(value)
        }
        return value != null
    }

    override fun build() = ReplaceStatement(
            ArrayList(this),
            name,
            type,
            query,
            loopList
    )
}
