/*
 * Gathers the child nodes and named parts of a filter access while it is parsed, then turns them
 * into a FilterAccess through build(), carrying the stopAtFirst flag given at construction.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class FilterAccessBuilder(val stopAtFirst: Boolean):Builder, MutableList<Node> by mutableListOf() {
    var expression: Expression by property()
    var access: TokenNode by property()
    var type: TypeReference? by optional()
    var filter: Expression? by optional()

    override fun build(): FilterAccess {
        // toMutableList() takes a new copy of the collected children, so nodes added to this
        // builder later do not change the built node.
        return FilterAccess(
            toMutableList(),
            expression,
            access,
            type,
            filter,
            stopAtFirst
        )
    }
}
