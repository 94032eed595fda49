/*
 * Represents one argument with an optional name reference and a value expression.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class Argument(
    override val children: List<Node>,
    val name: Reference?,
    override val expression: Expression,
) : AssociableArgument {
    /**
     * Null when the argument has no name.
     */
    override val argumentName: String?
        get() = name?.shortenText()
}
