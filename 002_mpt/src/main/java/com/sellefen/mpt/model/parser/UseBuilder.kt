/*
 * Gathers the child nodes of a use statement and its module reference, then turns them into a Use.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class UseBuilder: Builder, MutableList<Node> by mutableListOf() {
    var module by property<Reference>()
    var implicit by optional<TokenNode>()

    /**
     * Only whether the implicit token was set reaches Use, as a Boolean.
     */
    override fun build(): Use {
        return Use(
            this.toMutableList(),
            this.module,
            this.implicit != null
        )
    }
}
