/*
 * One element of a map literal, keyed by a string literal.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class MapElementLiteral(
    override val children: List<Node>,
    val index: StringLiteral,
    override val expression: Expression
) : StructuredElementLiteral {
    /**
     * Read once from the key's value at construction.
     */
    override val argumentName: String = index.value
}
