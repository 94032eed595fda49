/*
 * Builds a ForExpression during parsing; body statements arrive one by one through loop(), and
 * build() is called once all parts are set.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class ForStatementBuilder: Builder, MutableList<Node> by mutableListOf() {
    var name: Name by property()
    var type: TypeExpression? by optional()
    var expression: Expression by property()
    var range: Expression? by optional()
    private val loopList = mutableListOf<Statement>()

    /**
     * A null statement is ignored; a non-null one goes into both the body list and the child list.
     * The result tells whether a statement was added.
     */
    fun loop(value: Statement?): Boolean {
        if(value != null) {
            loopList.add(value)
            add(value)
        }
        return value != null
    }

    /**
     * The body is passed as loopList itself, while the children are copied.
     */
    override fun build() = ForExpression(
        toMutableList(),
        name,
        type,
        expression,
        range,
        loopList
    )
}
