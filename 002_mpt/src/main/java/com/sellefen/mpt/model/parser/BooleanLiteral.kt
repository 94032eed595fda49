/*
 * A literal node carrying its child nodes and a parsed Boolean value.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

class BooleanLiteral(
    override val children: List<Node>,
    val value: Boolean
) : Literal
