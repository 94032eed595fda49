/*
 * Gathers child nodes and a path reference, then build copies the children into a new Include.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.property

class IncludeBuilder: Builder, MutableList<Node> by mutableListOf() {
    var path: Reference by property()

    override fun build() = Include(ArrayList(this), path)
}
