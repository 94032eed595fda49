/*
 * Gathers a field literal's child nodes, name, optional type and expression, then builds a
 * FieldLiteral from them.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class FieldLiteralBuilder : Builder, MutableList<Node> by ArrayList() {
    var name: Name by property()
    var type: TypeExpression? by optional()
    var expression: Expression by property()

    /**
     * ArrayList(this) takes a snapshot of the current children.
     */
    override fun build() = FieldLiteral(
        children = ArrayList(this),
        name = name,
        type = type,
        expression = expression
    )
}
