/*
 * Node for a member access on an expression that can be assigned to. It keeps the access token and
 * a ReferenceUse.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.TokenNode

class FieldAccess(
    override val children: List<Node>,
    override val expression: Expression,
    override val access: TokenNode,
    val use: ReferenceUse
) : Assignable,
    AccessNode {
    /**
     * This is the token text for null-safe access.
     */
    override val safeCall = "?."
}
