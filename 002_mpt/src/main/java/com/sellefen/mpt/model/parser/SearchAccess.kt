/*
 * Immutable syntax-tree node for a search over an expression, holding its children, access token,
 * type, optional filter and a stop-at-first flag.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class SearchAccess(
    override val children: List<Node>,
    override val expression: Expression,
    override val access: TokenNode,
    override val type: TypeReference,
    override val filter: Expression?,
    val stopAtFirst: Boolean
) : Expression, AccessNode, MatchAccess {
    /**
     * The id joins a fixed prefix with the character of the inherited position.
     */
    override val id: String = "search" + position.character
    override val label: String = "search in " + expression.shortenText()
    override val safeCall: String = "?.."
}
