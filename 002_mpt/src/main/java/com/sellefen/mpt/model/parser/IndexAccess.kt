/*
 * Syntax-tree node for an index access, holding the target expression, the access token and the
 * index expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class IndexAccess(
    override val children: List<Node>,
    override val expression: Expression,
    override val access: TokenNode,
    val index: Expression
) : Assignable, AccessNode {
    /**
     * Token text for the null-safe form of this access.
     */
    override val safeCall = "?["
}
