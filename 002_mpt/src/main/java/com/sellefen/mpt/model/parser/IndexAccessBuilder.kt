/*
 * Gathers child nodes as a mutable list and takes the target, token and index as properties; build
 * then turns them into an IndexAccess.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.property

class IndexAccessBuilder : Builder, MutableList<Node> by mutableListOf() {
    var expression: Expression by property()
    var access: TokenNode by property()
    var index: Expression by property()
    /**
     * ArrayList(this) copies the children, so later changes to the builder leave the built node
     * unchanged.
     */
    override fun build() = IndexAccess(ArrayList(this), expression, access, index)
}
