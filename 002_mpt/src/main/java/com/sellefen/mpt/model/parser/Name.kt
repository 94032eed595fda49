/*
 * Name node holding an identifier; the one-argument constructor makes it the sole child, and
 * name() gives its shortened text.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.IdentifierNode
import com.sellefen.parser.ast.Node

class Name(override val children: List<Node>, val identifier: IdentifierNode) :
    NameOrReference {
    constructor(identifier: IdentifierNode) : this(listOf(identifier), identifier)

    fun name() = identifier.shortenText()
}
