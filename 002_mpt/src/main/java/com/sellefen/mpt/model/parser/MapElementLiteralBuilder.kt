/*
 * Collects a map element's child nodes, string index and expression, then builds a
 * MapElementLiteral from a copy of the collected nodes.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class MapElementLiteralBuilder : Builder, MutableList<Node> by ArrayList() {
    var index: StringLiteral by property()
    var expression: Expression by property()

    override fun build() = MapElementLiteral(
        children = ArrayList(this),
        index = index,
        expression = expression
    )
}
