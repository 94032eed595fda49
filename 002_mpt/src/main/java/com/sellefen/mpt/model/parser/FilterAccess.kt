/*
 * Models a filter access on an expression, with an optional type reference and filter, and a flag
 * to stop at the first match.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class FilterAccess(
    override val children: List<Node>,
    override val expression: Expression,
    override val access: TokenNode,
    override val type: TypeReference?,
    override val filter: Expression?,
    val stopAtFirst: Boolean,
) : Expression, AccessNode, MatchAccess {
    /**
     * For example, position.character 7 gives "filter7".
     */
    override val id: String = "filter${position.character}"

    override val label: String = "filter ${expression.shortenText()}"

    /**
     * Always "?.", whatever the access token is.
     */
    override val safeCall: String
        get() = "?."
}
