/*
 * Accumulates the child nodes and parts of a search access during parsing; stopAtFirst is set at
 * construction and passed unchanged to the built node.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class SearchAccessBuilder(val stopAtFirst: Boolean): MutableList<Node> by mutableListOf(), Builder {
    var expression: Expression by property()
    var access: TokenNode by property()
    var type: TypeReference by property()
    var filter: Expression? by optional()

    override fun build(): SearchAccess {
        // Copying into a new ArrayList keeps the node's children apart from later additions to
        // this builder.
        return SearchAccess(ArrayList(this), expression, access, type, filter, stopAtFirst)
    }
}
